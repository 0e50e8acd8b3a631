// Stand-in for the host IDE.
package com.jetbrains.cidr.lang.daemon.clang

import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import java.io.File

object ClangUtils {
  /** The name clang gives the text it reads from standard input. */
  const val STDIN = "<stdin>"

  class Output(val exitCode: Int, val stdout: String, val stderr: String)

  @JvmStatic
  fun isFromIncludedFile(diagnostic: ClangDiagnostic) = diagnostic.file != STDIN

  /** Runs the command in the directory (null: the current one) with the input on its standard input. */
  fun exec(directory: File?, input: String, vararg command: String): Output {
    val errors = File.createTempFile("clang", ".err")
    try {
      val process = ProcessBuilder(*command).directory(directory).redirectError(errors).start()
      process.outputStream.use { it.write(input.toByteArray()) }
      val stdout = String(process.inputStream.readAllBytes())
      return Output(process.waitFor(), stdout, errors.readText())
    }
    finally {
      errors.delete()
    }
  }
}
