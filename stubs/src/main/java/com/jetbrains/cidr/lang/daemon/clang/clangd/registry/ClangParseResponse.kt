// Stand-in for the host IDE.
package com.jetbrains.cidr.lang.daemon.clang.clangd.registry

import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import java.util.concurrent.Future

class ClangParseResponse(val diagnostics: Future<List<ClangDiagnostic>>)
