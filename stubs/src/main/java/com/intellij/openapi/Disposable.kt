// Stand-in for the host IDE.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
