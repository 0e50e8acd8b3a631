/*
 * Lets the format-on-save step decide, from clangd diagnostics, whether a file is valid enough to
 * be reformatted. isApplicable turns the check on only when ClangFormat is enabled in the
 * project's code style. checkValid first looks at a registry flag. It then takes the clangd parse
 * result for the file, waits for its diagnostics, and reports the file as valid only when none of
 * them is an error raised in the file itself.
 */
package com.jetbrains.clangFormat.components;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.CustomAutoFormatSyntaxErrorsVerifier;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;
import com.jetbrains.clangFormat.settings.ClangFormatSettings;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class ClangFormatAutoFormatSyntaxErrorsVerifier implements CustomAutoFormatSyntaxErrorsVerifier {

    @Override
    public boolean isApplicable(@NotNull PsiElement context) {
        return CodeStyle.getSettings(context.getProject()).getCustomSettings(ClangFormatSettings.class).ENABLED;
    }

    @Override
    public boolean checkValid(@NotNull PsiElement context) {
        // With the registry key off the check is skipped, so every file counts as valid.
        if (!Registry.is("clang.format.on.save.check.errors")) {
            return true;
        }

        try {
            Project project = context.getProject();

            ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
            ClangParseResponse response = service == null ? null : service.getParsed(context.getContainingFile().getVirtualFile());
            // No started clangd or no parse result means validity cannot be confirmed, so the
            // formatter is told the file is invalid.
            if (response == null) {
                return false;
            }
            // A null supplier is handled like a missing parse result and makes the file invalid.
            Supplier<List<ClangDiagnostic>> diagnosticsSupplier = CidrConcurrentUtilsKt.waitCancelAware(
                response.getDiagnostics(), "clangd diagnostics for auto format");
            if (diagnosticsSupplier == null) return false;
            List<ClangDiagnostic> diagnostics = diagnosticsSupplier.get();
            // A null list counts as no diagnostics. Otherwise only ERROR-severity diagnostics that
            // do not come from included files block formatting. For example, one warning plus one
            // error from a header filters to an empty list, so the result is true.
            return diagnostics == null ||
                   ContainerUtil.filter(diagnostics, d -> (d.getSeverity() == HighlightSeverity.ERROR) && !ClangUtils.isFromIncludedFile(d))
                       .isEmpty();
        }
        catch (ExecutionException e) {
        }
        // Reached when the try block throws ExecutionException; the failure is swallowed and the
        // file is reported invalid.
        return false;
    }
}
