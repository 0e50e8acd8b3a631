package com.jetbrains.clangFormat.settings;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

/**
 * The plug-in's custom code style settings: whether ClangFormat is on, and the URL of the
 * clang-format file the options were last read from.
 */
public class ClangFormatSettings extends CustomCodeStyleSettings {
  public boolean ENABLED = false;
  public String SOURCE_URL = "";

  public ClangFormatSettings(CodeStyleSettings container) {
    super("ClangFormatSettings", container);
  }
}
