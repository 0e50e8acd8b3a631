/*
 * Each test writes its files into a temporary folder with Projects.project, and feeds command
 * lines to the example host through Projects.run. It then checks the captured output. The ">
 * command" echo lines let each assertion tie output to the command that printed it. Each run opens
 * and closes its own project, so all that passes from one run to the next is what is on disk and
 * in system properties.
 */
package clangformat;

import static clangformat.Projects.BAD_CPP;
import static clangformat.Projects.project;
import static clangformat.Projects.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, through the example host. */
class JobsTest {
  @TempDir Path dir;

  @Test
  void schemaForClangFormatFilesOnly() throws Exception {
    // Both clang-format names get the ClangFormat schema, but only _clang-format, with "wide"
    // where an integer is expected, reports a problem; the C++ file gets no provider. The final
    // bare "schema" uses the editor that action 2 opened, which must also take the schema, freshly
    // loaded.
    String out = run(project(dir, ".clang-format", "IndentWidth: 8\n", "_clang-format", "IndentWidth: wide\n", "main.cpp", BAD_CPP),
                     "schema .clang-format", "schema _clang-format", "schema main.cpp", "action main.cpp 2", "schema");
    assertTrue(out.contains("> schema .clang-format\nschema: ClangFormat, clangformat.json (loaded)\n> schema _clang-format\n" +
                            "schema: ClangFormat, clangformat.json (loaded)\nproblem: $.IndentWidth: string found, integer expected\n"), out);
    assertTrue(out.contains("schema: no provider for main.cpp"), out);
    assertTrue(out.endsWith("> schema\nschema: ClangFormat, clangformat.json (loaded)\n"), out);
  }

  @Test
  void schemeChangeDropsCachedSchemaOfOpenFilesAndRefreshesTheirDocumentation() throws Exception {
    // The second bare "schema" on the open .clang-format must hit the PSI cache. After "scheme
    // dark", only the open file drops its cached schema and loads the dark one, while
    // _clang-format keeps its cached light one; "scheme light" reloads again.
    String out = run(project(dir, ".clang-format", "IndentWidth: 8\n", "_clang-format", "IndentWidth: 8\n"),
                     "open .clang-format", "schema", "schema", "schema _clang-format", "doc .clang-format", "scheme dark", "schema",
                     "schema _clang-format", "doc _clang-format", "scheme light", "schema");
    assertTrue(out.contains("schema: ClangFormat, clangformat.json (cached)\n> schema _clang-format\n"), out);
    assertTrue(out.contains("> scheme dark\n[documentation] refreshed .clang-format\n"), out);
    assertTrue(out.contains("> schema\nschema: ClangFormat, clangformatDark.json (loaded)\n> schema _clang-format\n" +
                            "schema: ClangFormat, clangformat.json (cached)\n"), out);
    assertTrue(out.endsWith("> scheme light\n> schema\nschema: ClangFormat, clangformat.json (loaded)\n"), out);
  }

  @Test
  void projectWithClangFormatFileOpensWithClangFormatOn() throws Exception {
    // Separate subfolders keep the two projects apart. Only the one with a .clang-format opens
    // with ClangFormat on and formatting via clangd on.
    assertTrue(run(project(dir.resolve("a"), ".clang-format", "IndentWidth: 8\n"), "state")
                 .contains("ClangFormat: on, source: , clangd: on, format via clangd: on"));
    assertTrue(run(project(dir.resolve("b"), "main.cpp", BAD_CPP), "state")
                 .contains("ClangFormat: off, source: , clangd: on, format via clangd: off"));
  }

  @Test
  void clangFormatFileChangesAreReadAgain() throws Exception {
    // Writing, renaming and deleting the clang-format file must each be read again: indent 3 while
    // a file exists, and the default 2 with an empty source once none is found, while the modifier
    // still applies.
    String out = run(project(dir, ".clang-format", "IndentWidth: 8\n", "main.cpp", BAD_CPP),
                     "settings main.cpp", "write .clang-format IndentWidth: 3", "settings main.cpp", "rename .clang-format other.yaml",
                     "settings main.cpp", "rename other.yaml _clang-format", "settings main.cpp", "delete _clang-format", "settings main.cpp");
    // The folder exists, so its URI path ends in "/", and the file name can be appended directly.
    String root = dir.toUri().getPath();
    assertTrue(out.contains("> write .clang-format IndentWidth: 3\n> settings main.cpp\nindent: 3, "), out);
    assertTrue(out.contains("> rename .clang-format other.yaml\n> settings main.cpp\nindent: 2, tab size: 8, use tab: false, right margin: 80, " +
                            "ClangFormat: on, source: , "), out);
    assertTrue(out.contains("> rename other.yaml _clang-format\n> settings main.cpp\nindent: 3, tab size: 8, use tab: false, right margin: 80, " +
                            "ClangFormat: on, source: file://" + root + "_clang-format, "), out);
    assertTrue(out.endsWith("> settings main.cpp\nindent: 2, tab size: 8, use tab: false, right margin: 80, ClangFormat: on, source: , " +
                            "modified by: ClangFormat\n"), out);
  }

  @Test
  void clangdAndClangFormatFollowEachOther() throws Exception {
    // Turning clangd off also turns ClangFormat off, but turning clangd back on does not restore
    // it; "configure on" does. "close" prints the state left after closing.
    String out = run(project(dir, ".clang-format", "IndentWidth: 8\n"), "clangd off", "clangd on", "configure on", "close");
    assertTrue(out.contains("> clangd off\nClangFormat: off, source: , clangd: off, format via clangd: off\n" +
                            "> clangd on\nClangFormat: off, source: , clangd: on, format via clangd: off\n"), out);
    assertTrue(out.endsWith("> close\nClangFormat: on, source: , clangd: on, format via clangd: off\n"), out);
  }

  @Test
  void fileCodeStyleComesFromItsNearestClangFormatFile() throws Exception {
    // The file in sub must take only the nearer file: indent 8, with no tab use or column limit
    // from the root file, so the defaults of 80 and no tabs show. main.cpp gets the root file's 4,
    // tabs and 100.
    String out = run(project(dir, ".clang-format", "IndentWidth: 4\nUseTab: Always\nColumnLimit: 100\n", "sub/.clang-format", "IndentWidth: 8\n",
                             "sub/a.cpp", BAD_CPP, "main.cpp", BAD_CPP), "settings sub/a.cpp", "settings main.cpp");
    String root = dir.toUri().getPath();
    assertTrue(out.contains("indent: 8, tab size: 8, use tab: false, right margin: 80, ClangFormat: on, source: file://" + root +
                            "sub/.clang-format, modified by: ClangFormat"), out);
    assertTrue(out.contains("indent: 4, tab size: 8, use tab: true, right margin: 100, ClangFormat: on, source: file://" + root +
                            ".clang-format, modified by: ClangFormat"), out);
  }

  @Test
  void statusBarShowsClangFormatActionsAndAdvertisesOnce() throws Exception {
    // Calls status twice, runs actions 1 (open the file) and 3 (disable), then deletes the file
    // and runs action 2, which by then is "Enable ClangFormat".
    String out = run(project(dir, ".clang-format", "IndentWidth: 8\n", "main.cpp", BAD_CPP),
                     "status main.cpp", "status main.cpp", "action main.cpp 1", "action main.cpp 3", "status main.cpp", "delete .clang-format",
                     "action main.cpp 2", "status main.cpp");
    assertTrue(out.startsWith("> status main.cpp\nstatus: ClangFormat\nhint: ClangFormat\ntitle: ClangFormat\n1. Open .clang-format for main.cpp\n" +
                              "2. View All ClangFormat Options for main.cpp\n3. Disable ClangFormat\n" +
                              "[balloon] Code style now follows .clang-format: ClangFormat is on\n> status main.cpp\n"), out);
    // n occurrences split the text into n + 1 parts, so this asserts the advertising balloon
    // appeared exactly once across both status calls.
    assertEquals(1, out.split("Code style now follows").length - 1, out);
    assertTrue(out.contains("> action main.cpp 1\n[editor] .clang-format\nIndentWidth: 8\n"), out);
    assertTrue(out.contains("status: 4 spaces\nhint: ClangFormat\ntitle: Indent: 4 spaces\n1. Configure Indents for C/C++...\n2. Enable ClangFormat\n" +
                            "[balloon] This project has a .clang-format file: enable ClangFormat to use it\n"), out);
    assertTrue(out.endsWith("1. Create .clang-format from Current Code Style\n2. View All ClangFormat Options for main.cpp\n3. Disable ClangFormat\n"), out);
  }

  @Test
  void formatReindentsTheFileOrOnlyTheRange() throws Exception {
    // In this text "return 1;" spans offsets 22 to 30, with its newline at 31, so the range call
    // re-indents only that line; the full format then nests by 8 and 16.
    String cpp = "int main() {\nif (1) {\nreturn 1;\n}\nreturn 0;\n}\n";
    String out = run(project(dir, ".clang-format", "IndentWidth: 8\n", "main.cpp", cpp), "format main.cpp 22 31", "format main.cpp");
    assertTrue(out.contains("> format main.cpp 22 31\nint main() {\nif (1) {\n        return 1;\n}\nreturn 0;\n}\n"), out);
    assertTrue(out.endsWith("int main() {\n        if (1) {\n                return 1;\n        }\n        return 0;\n}\n"), out);
    // The disk copy matches because the host saves documents after each command.
    assertEquals("int main() {\n        if (1) {\n                return 1;\n        }\n        return 0;\n}\n", Files.readString(dir.resolve("main.cpp")));
  }

  @Test
  void indentOfALineComesFromClangFormat() throws Exception {
    String out = run(project(dir, ".clang-format", "IndentWidth: 8\n", "main.cpp", BAD_CPP), "indent main.cpp 2", "configure off", "indent main.cpp 2");
    assertTrue(out.contains("> indent main.cpp 2\nindent: \"        \"\n"), out);
    assertTrue(out.endsWith("> indent main.cpp 2\nindent: none\n"), out);
  }

  @Test
  void createConfigWritesTheCurrentCodeStyle() throws Exception {
    // With no clang-format file, the current code style is written out as an LLVM-based file, and
    // the same text is printed.
    String out = run(project(dir, "main.cpp", BAD_CPP), "create-config");
    String expected = "BasedOnStyle: LLVM\nIndentWidth: 4\nTabWidth: 4\nUseTab: Never\nColumnLimit: 120\n";
    assertTrue(out.endsWith(expected), out);
    assertEquals(expected, Files.readString(dir.resolve(".clang-format")));
  }

  @Test
  void exportWritesTheSchemeAsClangFormatFile() throws Exception {
    // out/keep.txt only makes the out folder exist; the bare "export" must land in the project
    // root.
    run(project(dir, "out/keep.txt", ""), "export out", "export");
    String expected = "BasedOnStyle: LLVM\nIndentWidth: 4\nTabWidth: 4\nUseTab: Never\nColumnLimit: 120\n";
    assertEquals(expected, Files.readString(dir.resolve("out/.clang-format")));
    assertEquals(expected, Files.readString(dir.resolve(".clang-format")));
  }

  @Test
  void enableCheckboxAppliesAndTurnsClangdOn() throws Exception {
    // clangd is turned off first, so the checkbox alone must bring it back on. A second "configure
    // on" changes nothing, and "configure off" leaves clangd on.
    String out = run(project(dir, ".clang-format", "IndentWidth: 8\n"), "clangd off", "configure on", "configure on", "configure off");
    assertTrue(out.contains("> configure on\nmodified: true\nClangFormat: on, source: , clangd: on, format via clangd: on\n" +
                            "> configure on\nmodified: false\n"), out);
    assertTrue(out.endsWith("> configure off\nmodified: true\nClangFormat: off, source: , clangd: on, format via clangd: off\n"), out);
  }

  @Test
  void formatOnSaveSkipsFilesWithSyntaxErrors() throws Exception {
    // The files are written once and reused by three runs below. The header's error must not block
    // its includer, and the division by zero must not block formatting.
    project(dir, ".clang-format", "IndentWidth: 8\n", "bad.cpp", "int main() {\nreturn 1 +;\n}\n", "ok.cpp", BAD_CPP,
            "header.h", "int broken = ;\n", "warn.cpp", "int main() {\nreturn 1 / 0;\n}\n", "uses.cpp", "#include \"header.h\"\nint main() {\nreturn 0;\n}\n");
    String out = run(dir, "save bad.cpp", "save ok.cpp", "save uses.cpp", "save warn.cpp");
    assertTrue(out.contains("> save bad.cpp\nskipped: syntax errors\n"), out);
    assertTrue(out.contains("> save ok.cpp\nint main() {\n        if (1) {\n"), out);
    assertTrue(out.contains("> save uses.cpp\n#include \"header.h\"\nint main() { return 0; }\n"), out);
    assertTrue(out.endsWith("> save warn.cpp\nint main() { return 1 / 0; }\n"), out);
    // With this property false the check is skipped; it is cleared in finally so later runs see
    // the default again.
    System.setProperty("clang.format.on.save.check.errors", "false");
    try {
      assertTrue(run(dir, "save bad.cpp").endsWith("> save bad.cpp\nint main() { return 1 + ; }\n"));
    }
    finally {
      System.clearProperty("clang.format.on.save.check.errors");
    }
    // After "configure off" saving must not report skipping.
    assertFalse(run(dir, "configure off", "save bad.cpp").contains("skipped"));
  }
}
