/*
 * Tests the rules the commands depend on by calling the plug-in's own classes directly, in a
 * project opened through ProjectManager rather than through the host. open() writes the files,
 * opens the project and flushes the Swing queue. It also stores the project, so the @AfterEach
 * method can close it whether the test passes or fails. Assertions check return values and
 * settings objects instead of printed output.
 */
package clangformat;

import static clangformat.Projects.BAD_CPP;
import static clangformat.Projects.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.modifier.CodeStyleSettingsModifier;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangDaemonFormatProvider;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.clangFormat.ClangFormatUtils;
import com.jetbrains.clangFormat.components.ClangFormatTracker;
import com.jetbrains.clangFormat.language.ClangConfigFileUtils;
import com.jetbrains.clangFormat.language.ClangFormatSchemaProvider;
import com.jetbrains.clangFormat.settings.ClangFormatSettings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.yaml.YAMLFileType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, through the plug-in's own classes in an opened project. */
class RulesTest {
  @TempDir Path dir;
  private Project project;

  private Project open(String... files) throws Exception {
    project = ProjectManager.openProject(project(dir, files));
    // Flushing the Swing queue lets the tasks started by opening run before the test reads any
    // settings.
    ApplicationManager.getApplication().invokeAndWait(() -> { });
    return project;
  }

  private PsiFile psi(String name) {
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name)));
  }

  /**
   * Reads the project-wide flag, not a file's transient settings.
   */
  private boolean enabled() {
    return CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings.class).ENABLED;
  }

  @AfterEach
  void close() {
    // Null when the test never called open().
    if (project != null) ProjectManager.closeProject(project);
  }

  @Test
  void clangFormatNamesMatchExactly() {
    // Names must match exactly: case, the leading dot or underscore, and null all count.
    assertTrue(ClangConfigFileUtils.isClangFormatName(".clang-format") && ClangConfigFileUtils.isClangFormatName("_clang-format"));
    assertFalse(ClangConfigFileUtils.isClangFormatName(".Clang-Format") || ClangConfigFileUtils.isClangFormatName("clang-format") ||
                ClangConfigFileUtils.isClangFormatName(null));
    // The schema applies to the options file built from content, but not to an ordinary YAML file.
    assertTrue(ClangFormatSchemaProvider.INSTANCE.isAvailable(ClangFormatUtils.getActualClangFormatOptionsFile("IndentWidth: 2\n", "a.cpp")));
    assertFalse(ClangFormatSchemaProvider.INSTANCE.isAvailable(new LightVirtualFile("options.yaml", YAMLFileType.YML, "")));
  }

  @Test
  void firstCheckTurnsClangFormatOnOncePerProject() throws Exception {
    open(".clang-format", "IndentWidth: 8\n");
    assertTrue(enabled());
    // ClangFormat is turned off by hand; a second activation of the tracker must then leave it
    // off, because the first check happens only once per project.
    ClangFormatUtils.setClangFormatEnabled(project, false, true);
    ClangFormatTracker.activateClangFormatTracker(project, Disposer.newDisposable("second activation"));
    ApplicationManager.getApplication().invokeAndWait(() -> { });
    assertFalse(enabled());
  }

  @Test
  void contentWithoutAnchorFallsBackToProjectFileThenLlvm() throws Exception {
    open(".clang-format", "IndentWidth: 8\n");
    // A LightVirtualFile has no folder on disk, so its options must come from the project's
    // .clang-format, marked by a leading source comment line.
    PsiFile scratch = PsiManager.getInstance(project)
      .findFile(new LightVirtualFile("scratch.cpp", FileTypeRegistry.getInstance().getFileTypeByFileName("scratch.cpp"), BAD_CPP));
    assertEquals("# clang-format-file://" + dir.resolve(".clang-format") + "\nIndentWidth: 8\n", ClangFormatUtils.getContent(scratch));
    // Once the project file is gone, the content must fall back to the LLVM base style.
    Files.delete(dir.resolve(".clang-format"));
    assertTrue(ClangFormatUtils.getContent(scratch).endsWith("\nBasedOnStyle: LLVM\n"));
  }

  @Test
  void communicationErrorIsNotCachedButOptionsAreUntilAChange() throws Exception {
    // "wide" is not a valid width, so the first call yields error content from clangd.
    open(".clang-format", "IndentWidth: wide\n", "main.cpp", BAD_CPP);
    String error = ClangFormatUtils.getContent(psi("main.cpp"));
    assertTrue(ClangFormatUtils.isErrorContent(error) && ClangDaemonFormatProvider.isClangdCommunicationError(error), error);
    // The error is not cached: the next call reads the new file.
    Files.writeString(dir.resolve(".clang-format"), "IndentWidth: 3\n");
    assertTrue(ClangFormatUtils.getContent(psi("main.cpp")).contains("\nIndentWidth:     3\n"));
    // Options are cached: a change on disk without notification keeps width 3 until
    // fireClangFormatChanged is called.
    Files.writeString(dir.resolve(".clang-format"), "IndentWidth: 5\n");
    assertTrue(ClangFormatUtils.getContent(psi("main.cpp")).contains("\nIndentWidth:     3\n"));
    ClangFormatUtils.fireClangFormatChanged(project);
    assertTrue(ClangFormatUtils.getContent(psi("main.cpp")).contains("\nIndentWidth:     5\n"));
  }

  @Test
  void applySettingsKeepsTheLastKeyAndRecordsTheSourceEvenWhenOff() throws Exception {
    open(".clang-format", "IndentWidth: 8\n", "main.cpp", BAD_CPP);
    PsiFile main = psi("main.cpp");
    ClangFormatChangeSettingsProvider provider = ClangFormatChangeSettingsProvider.findApplicableFormatProvider(project, main.getFileType());
    // IndentWidth appears three times, once nested under BraceWrapping, after the source comment
    // line that names the file.
    String content = ClangDaemonFormatProvider.getCFSourceCommentLine(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(".clang-format"))) +
                     "IndentWidth: 3\nBraceWrapping:\n  IndentWidth: 5\nIndentWidth: 6\n";
    // Each pass builds fresh transient settings from the project's and the first registered
    // modifier, with SOURCE_URL cleared, so the source must be recorded again.
    for (boolean on : new boolean[]{true, false}) {
      TransientCodeStyleSettings settings = new TransientCodeStyleSettings(main, CodeStyle.getSettings(project),
                                                                           CodeStyleSettingsModifier.EP_NAME.getExtensionList().get(0));
      ClangFormatSettings clangFormat = settings.getCustomSettings(ClangFormatSettings.class);
      clangFormat.ENABLED = on;
      clangFormat.SOURCE_URL = "";
      assertTrue(ClangFormatUtils.applySettings(provider, settings, main, content, "main.cpp"));
      // When on, the last top-level key, 6, wins over 3 and the nested 5; when off, the indent
      // stays 4 while SOURCE_URL is still set.
      assertEquals(on ? 6 : 4, settings.getIndentOptions().INDENT_SIZE);
      assertEquals("file://" + dir.resolve(".clang-format"), clangFormat.SOURCE_URL);
    }
  }
}
