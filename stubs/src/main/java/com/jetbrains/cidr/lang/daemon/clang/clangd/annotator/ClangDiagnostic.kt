// Stand-in for the host IDE.
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.lang.annotation.HighlightSeverity

class ClangDiagnostic(val file: String, val severity: HighlightSeverity)
