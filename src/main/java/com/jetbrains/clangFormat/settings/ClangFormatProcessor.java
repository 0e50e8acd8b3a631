/*
 * Acts as an external formatter that hands whole-range formatting and single-line indentation to
 * the active clang-format provider. activeForFile requires both the ENABLED flag and an active
 * provider. format and indent look the provider up again, save the clang-format documents, and
 * then run the provider through OCLongActionUtil with the file's clang-format content. A null
 * result means no provider was found, or whatever the long-action utility returns when it produces
 * no value.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.ExternalFormatProcessor;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.cidr.lang.ui.OCLongActionUtil;
import com.jetbrains.clangFormat.ClangFormatUtils;
import com.jetbrains.clangFormat.messages.ClangFormatBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatProcessor implements ExternalFormatProcessor {
  @Override
  public boolean activeForFile(@NotNull final PsiFile source) {
    // The flag is checked first, so the provider lookup is skipped when clang-format is switched
    // off.
    if (!CodeStyle.getCustomSettings(source, ClangFormatSettings.class).ENABLED) {
      return false;
    }

    return ClangFormatUtils.findActiveClangFormatProvider(source) != null;
  }

  @Nullable
  @Override
  public TextRange format(@NotNull final PsiFile source,
                          @NotNull final TextRange range,
                          boolean canChangeWhiteSpacesOnly,
                          boolean keepLineBreaks,
                          boolean enableBulkUpdate,
                          int cursorOffset) {
    final ClangFormatChangeSettingsProvider provider = ClangFormatUtils.findActiveClangFormatProvider(source);
    // format checks only for a provider, not the ENABLED flag, and returns null when none is
    // found.
    if (provider == null) {
      return null;
    }
    // Saving comes before the action because getContent is read inside the lambda that runs
    // afterwards.
    ClangFormatFileUtils.saveAllClangFormatDocuments();

    return OCLongActionUtil.execWithTimeoutProgressInDispatchOrEmptyProgressInBg(
      ClangFormatBundle.message("progressbar.long.clang.format"),
      source.getProject(),
      () -> provider.format(source,
                            range,
                            ClangFormatUtils.getContent(source),
                            canChangeWhiteSpacesOnly,
                            keepLineBreaks,
                            enableBulkUpdate,
                            cursorOffset));
  }

  @Nullable
  @Override
  public String indent(@NotNull final PsiFile source, int lineStartOffset) {
    final ClangFormatChangeSettingsProvider provider = ClangFormatUtils.findActiveClangFormatProvider(source);
    if (provider == null) {
      return null;
    }
    ClangFormatFileUtils.saveAllClangFormatDocuments();

    // Like format, but the provider receives the start offset of the line to indent and returns
    // the indent string.
    return OCLongActionUtil.execWithTimeoutProgressInDispatchOrEmptyProgressInBg(
      ClangFormatBundle.message("progressbar.long.clang.indent"),
      source.getProject(),
      () -> provider.indent(source, lineStartOffset, ClangFormatUtils.getContent(source)));
  }

  // here we create .clang-format file
  @Override
  public void createConfiguration(@NotNull Project project) {
    // Exports the current settings to a clang-format file and then reloads the settings from that
    // file.
    ClangFormatUtils.exportSettingsToClangFormatFileAndUpdateSettingsFromIt(project);
  }

  @NotNull
  @Override
  public String getId() {
    // Uses the same identifier as the name returned by ClangFormatCodeStyleSettingsModifier.
    return "ClangFormat";
  }
}
