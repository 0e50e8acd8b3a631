/*
 * Exports a code style scheme as clang-format text. The scheme's settings are converted into one
 * clang-format string and written to the stream as UTF-8 bytes. The exporter also supplies the
 * file extension and a default directory, preferring the project's clang-format root directory and
 * otherwise falling back to the base class default.
 */
package com.jetbrains.clangFormat.export;

import com.intellij.openapi.options.SchemeExporter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.CodeStyleScheme;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.clangFormat.ClangFormatUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatExporter extends SchemeExporter<CodeStyleScheme> {

  @NonNls
  private static final String CLANG_FORMAT1_EXT = "clang-format";
  @NonNls
  private static final String CLANG_FORMAT1_NAME = "";

  @Override
  public void exportScheme(@Nullable Project project,
                           @NotNull CodeStyleScheme scheme,
                           @NotNull OutputStream outputStream) throws Exception {
    // The whole conversion is built in memory and written in one call; the stream is not closed
    // here.
    outputStream.write(ClangFormatFileUtils.convertCurrentCodeStyleToClangFormat(scheme.getCodeStyleSettings()).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String getExtension() {
    return CLANG_FORMAT1_EXT;
  }

  @Override
  public String getDefaultFileName(@NotNull String schemeName) {
    return CLANG_FORMAT1_NAME;
  }

  @NotNull
  @Override
  public VirtualFile getDefaultDir(@Nullable Project project) {
    // With a null project, or no clang-format root directory, the base class default is returned.
    if (project != null) {
      VirtualFile def = ClangFormatUtils.getClangFormatRootDir(project);
      if (def != null) return def;
    }
    return super.getDefaultDir(project);
  }
}
