// Stand-in for the host IDE.
package com.intellij.lang.annotation

enum class HighlightSeverity { WARNING, ERROR }
