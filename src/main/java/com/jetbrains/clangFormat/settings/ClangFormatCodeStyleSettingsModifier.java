/*
 * Applies a clang-format configuration to a file's transient code style settings whenever a
 * clang-format provider applies to that file. The long-running work runs through OCLongActionUtil,
 * and the result reports whether the settings were changed. Whether this modifier may override
 * settings at all depends only on the project's ClangFormatSettings.ENABLED flag. The disabling
 * function clears that same flag, and the status bar contributor is built around the same
 * transient settings.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.modifier.CodeStyleSettingsModifier;
import com.intellij.psi.codeStyle.modifier.CodeStyleStatusBarUIContributor;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.cidr.lang.ui.OCLongActionUtil;
import com.jetbrains.clangFormat.ClangFormatUtils;
import com.jetbrains.clangFormat.components.ClangFormatModificationTracker;
import com.jetbrains.clangFormat.messages.ClangFormatBundle;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatCodeStyleSettingsModifier implements CodeStyleSettingsModifier {
  @Override
  public boolean modifySettings(@NotNull TransientCodeStyleSettings settings, @NotNull PsiFile source) {
    ClangFormatChangeSettingsProvider formatProvider = ClangFormatUtils.findApplicableClangFormatProvider(source);
    if (formatProvider != null) {
      // The tracker dependency is added before the long action runs, so it is recorded even when
      // the action does not complete.
      settings.addDependency(ClangFormatModificationTracker.getInstance());

      // The lambda returns an autoboxed true, which is Boolean.TRUE. A null or any other result
      // from the utility therefore turns into false.
      return OCLongActionUtil.execWithTimeoutProgressInDispatchOrEmptyProgressInBg(ClangFormatBundle.message("progressbar.long.clang.settings"), source.getProject(), () -> {
        String clangFormatConfigurationContentAsYaml = ClangFormatUtils.getContent(source);

        ClangFormatUtils.applySettings(formatProvider, settings, source, clangFormatConfigurationContentAsYaml, source.getName());

        return true;
      }) == Boolean.TRUE;
    }

    // When no provider applies, the settings are left untouched and false is returned.
    return false;
  }

  @Override
  public @Nullable CodeStyleStatusBarUIContributor getStatusBarUiContributor(@NotNull TransientCodeStyleSettings transientSettings) {
    return new ClangFormatStatusUIContributor(transientSettings);
  }

  @Override
  public String getName() {
    return "ClangFormat";
  }

  @Override
  public boolean mayOverrideSettingsOf(@NotNull Project project) {
    return CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings.class).ENABLED;
  }

  @Override
  public @Nullable Consumer<CodeStyleSettings> getDisablingFunction(@NotNull Project project) {
    // The returned consumer changes whichever CodeStyleSettings instance it is handed. It does not
    // touch the project's current settings directly.
    return settings -> {
      final ClangFormatSettings clangFormatSettings = settings.getCustomSettings(ClangFormatSettings.class);
      clangFormatSettings.ENABLED = false;
    };
  }
}
