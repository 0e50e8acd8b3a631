/*
 * Recognizes clang-format configuration files by exact file name, accepting either of two
 * spellings; the VirtualFile check delegates to the name check.
 */
package com.jetbrains.clangFormat.language;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class ClangConfigFileUtils {
    @NonNls
    public static final String CLANG_FORMAT1 = ".clang-format";

    @NonNls
    public static final String CLANG_FORMAT2 = "_clang-format";

    public static boolean isClangFormatConfig(@NotNull VirtualFile file) {
        return isClangFormatName(file.getName());
    }

    public static boolean isClangFormatName(String name) {
        // Matching is exact and case-sensitive, and a null name returns false because equals is
        // called on the constants.
        return CLANG_FORMAT1.equals(name) || CLANG_FORMAT2.equals(name);
    }

}
