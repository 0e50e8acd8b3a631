/*
 * Static helpers that find the clang-format configuration text for a PSI file and push it into the
 * IDE's code style settings. getContent resolves a file to its anchor (the outermost local,
 * non-scratch file) and reads a per-file cached string from the applicable provider; with no
 * anchor it reads the project root's .clang-format or _clang-format, and failing that returns an
 * LLVM default. applySettings parses that YAML text through a read-only in-memory file into a
 * key/value map for the provider. Turning the feature on may ask to export a config file and may
 * copy the scheme to the project, then fireClangFormatChanged bumps the shared modification
 * tracker so every cached content string is recomputed and notifies code style listeners.
 */
package com.jetbrains.clangFormat;

import com.intellij.application.options.CodeStyle;
import com.intellij.application.options.codeStyle.CodeStyleSchemesModel;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NotNullLazyKey;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleScheme;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangDaemonFormatProvider;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.clangFormat.components.ClangFormatModificationTracker;
import com.jetbrains.clangFormat.messages.ClangConfigBundle;
import com.jetbrains.clangFormat.messages.ClangFormatBundle;
import com.jetbrains.clangFormat.settings.ClangFormatSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.yaml.YAMLFileType;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YamlRecursivePsiElementVisitor;

public final class ClangFormatUtils {
  /**
   * Lazily attaches a CachedValue to each anchor PsiFile; the string it holds is either the
   * provider's configuration text or a line starting with "# Error:", and it stays valid until
   * ClangFormatModificationTracker is incremented.
   */
  private static final NotNullLazyKey<CachedValue<String>, PsiFile> CLANG_FORMAT_CONTENT =
    NotNullLazyKey.createLazyKey("CLANG_FORMAT_CONTENT", source -> {
      Project project = source.getProject();
      return CachedValuesManager.getManager(project).createCachedValue(() -> {
        VirtualFile vfCodeFile = source.getVirtualFile();
        ClangFormatChangeSettingsProvider provider = findApplicableClangFormatProvider(source);
        // Both fallback strings start with the prefix that isErrorContent checks, so callers can
        // tell them from real configuration.
        return CachedValueProvider.Result.create(
          provider == null ? "# Error: has no provider" // NON-NLS non-translated
          : (provider.isActive(source.getProject(), source.getFileType()) ? provider.findClangFormatContent(project, vfCodeFile)
                                                                          : "# Error: not active"), // NON-NLS non-translated
          ClangFormatModificationTracker.getInstance());
      }, false);
    });

  /**
   * @param codeFile Based configuration on this file.
   */
  @NotNull
  public static String getContent(@NotNull PsiFile codeFile) {
    // Injected fragments resolve to their host file, so they share the host's cached configuration
    // instead of getting their own.
    PsiFile file = getAnchorFile(codeFile);
    if (file != null) {
      String optionsOrErrorAsYAML = CLANG_FORMAT_CONTENT.getValue(file).getValue();
      // A clangd communication error is not kept: removing the user data drops the CachedValue, so
      // the next call builds a new one and asks the provider again, while other results stay
      // cached until the tracker changes.
      if (ClangDaemonFormatProvider.isClangdCommunicationError(optionsOrErrorAsYAML)) {
        file.putUserData(CLANG_FORMAT_CONTENT, null);
      }
      return optionsOrErrorAsYAML;
    }

    // Reached only when there is no anchor, for example a scratch file or a file outside the local
    // file system, so the project root config is read directly and not cached.
    VirtualFile vfClangFormat = getProjectClangFormatFile(codeFile.getProject());
    if (vfClangFormat != null) {
      // The source comment line is kept even when reading fails; only the file body is replaced by
      // the error style text built from the exception message.
      String sourceCommentWithNewLine = ClangDaemonFormatProvider.getCFSourceCommentLine(vfClangFormat);
      try {
        return sourceCommentWithNewLine + VfsUtilCore.loadText(vfClangFormat);
      } catch (IOException e) {
        return sourceCommentWithNewLine + ClangFormatFileUtils.getErrorStyleFor(e.getMessage());
      }
    }
    // Used when neither an anchor nor a root config file exists.
    return
      "# The default implementation for the project without .clang-format\n" + // NON-NLS non-translated
      "BasedOnStyle: LLVM\n"; // NON-NLS non-translated
  }

  @Nullable
  public static VirtualFile getProjectClangFormatFile(@NotNull Project project) {
    VirtualFile contentRootDir = getClangFormatRootDir(project);
    if (contentRootDir == null) {
      return null;
    }
    // Only the root directory itself is searched, not subdirectories, and .clang-format wins when
    // both names exist.
    VirtualFile vfClangFormat = contentRootDir.findChild(".clang-format"); // NON-NLS
    if (vfClangFormat == null) {
      vfClangFormat = contentRootDir.findChild("_clang-format"); // NON-NLS
    }
    return vfClangFormat;
  }

  @Contract(pure = true)
  public static boolean isErrorContent(@NotNull String clangFormatConfigurationContentAsYaml) {
    return clangFormatConfigurationContentAsYaml.startsWith("# Error:"); // NON-NLS non-translated
  }

  @NotNull
  public static LightVirtualFile getActualClangFormatOptionsFile(@NotNull String clangFormatConfigurationContentAsYaml,
                                                                 @NotNull String clangFormatOptionsTitle) {
    // The YAML text is wrapped in a read-only in-memory file typed as YAML, so it can be parsed as
    // PSI or shown without being saved to disk.
    LightVirtualFile cfOptions =
      new LightVirtualFile(ClangConfigBundle.message("cf.title.actual.clang.format", clangFormatOptionsTitle), YAMLFileType.YML,
                           clangFormatConfigurationContentAsYaml);
    cfOptions.setWritable(false);
    return cfOptions;
  }

  @Nullable
  public static ClangFormatChangeSettingsProvider findApplicableClangFormatProvider(@NotNull PsiFile source) {
    // Because && binds tighter than ||, this returns null when the project is disposed, or when
    // running unit tests without the test switch turned on.
    if (source.getProject().isDisposed() || ApplicationManager.getApplication().isUnitTestMode() && !canFindClangFormatProviderInTest()) {
      return null;
    }
    return ClangFormatChangeSettingsProvider.findApplicableFormatProvider(source.getProject(), source.getFileType());
  }

  @Nullable
  public static ClangFormatChangeSettingsProvider findActiveClangFormatProvider(@NotNull PsiFile source) {
    ClangFormatChangeSettingsProvider provider = findApplicableClangFormatProvider(source);
    return provider != null && provider.isActive(source.getProject(), source.getFileType()) ? provider : null;
  }

  /**
   * Off by default, so provider lookup, and with it real configuration content, is disabled in
   * unit tests until a test turns it on.
   */
  private static boolean ourFindClangFormatProviderInTest = false;

  @Contract(pure = true)
  private static boolean canFindClangFormatProviderInTest() {
    return ourFindClangFormatProviderInTest;
  }

  @TestOnly
  public static void setFindClangFormatProviderInTest(boolean canFind) {
    ourFindClangFormatProviderInTest = canFind;
  }

  /**
   * Bumping the tracker first means listeners notified next already see fresh content from
   * getContent.
   */
  public static void fireClangFormatChanged(@NotNull Project project) {
    ClangFormatModificationTracker.getInstance().incModificationCount();
    CodeStyleSettingsManager.getInstance(project).notifyCodeStyleSettingsChanged();
  }

  public static boolean applySettings(@NotNull ClangFormatChangeSettingsProvider changeSettingsProvider,
                                      @NotNull TransientCodeStyleSettings settings,
                                      @NotNull PsiFile codeFile,
                                      @NotNull String clangFormatConfigurationContentAsYaml,
                                      @NotNull String fileName) {
    // If no PSI can be built for the in-memory YAML, nothing is applied and false is returned.
    PsiFile clangFormat = ((PsiManagerEx)codeFile.getManager()).getFileManager()
      .findFile(getActualClangFormatOptionsFile(clangFormatConfigurationContentAsYaml, fileName));
    boolean isModified = false;
    if (clangFormat != null) {
      ClangFormatSettings cf = settings.getCustomSettings(ClangFormatSettings.class);
      // Key/value pairs are collected only while the feature is enabled; the recursive visitor
      // also records nested pairs under their own key text, so "BraceWrapping:\n  AfterClass:
      // true" yields BraceWrapping with its whole nested text plus AfterClass mapped to "true",
      // and a key text seen twice keeps the last value visited.
      if (cf.ENABLED) {
        Map<String, Object> map = new HashMap<>();
        //noinspection ConstantConditions
        clangFormat.accept(
          new YamlRecursivePsiElementVisitor() {
            @Override
            public void visitKeyValue(@NotNull YAMLKeyValue keyValue) {
              map.put(keyValue.getKeyText(), keyValue.getValueText());
              super.visitKeyValue(keyValue);
            }
          });
        isModified |= changeSettingsProvider.applyCollectedSettings(settings, codeFile, map);
      }
      // The source URL is recorded even when the feature is disabled, and it counts as a
      // modification only when it differs from the stored one.
      VirtualFile vfClangFormatMaybeWrong = changeSettingsProvider.extractClangFormatFile(clangFormatConfigurationContentAsYaml);
      if (vfClangFormatMaybeWrong != null) {
        String clangFormatFileURL = ClangFormatFileUtils.getClangFormatFileURL(vfClangFormatMaybeWrong);
        isModified |= !cf.SOURCE_URL.equals(clangFormatFileURL);
        cf.SOURCE_URL = clangFormatFileURL;
      }
    }
    return isModified;
  }

  /**
   * Returns false only when the user cancels the dialog; an unchanged flag, or a No answer, still
   * returns true.
   */
  public static boolean setClangFormatEnabled(@NotNull Project project, boolean clangFormatOn, boolean perProject) {
    CodeStyleSettings settings = CodeStyle.getSettings(project);
    ClangFormatSettings cfSettings = settings.getCustomSettings(ClangFormatSettings.class);
    if (cfSettings.ENABLED != clangFormatOn) {
      // The dialog is shown only when switching on in a non-default project with a UI, and only if
      // the selected editor's file is a C-family file in project scope whose content does not come
      // from a config file.
      if (clangFormatOn && !ApplicationManager.getApplication().isHeadlessEnvironment() && !project.isDefault() && activeFileIsValidAndDoesntHaveClangFormatConfig(project)) {
        AtomicBoolean fileCreationIsCancelled = new AtomicBoolean(false);
        // invokeAndWait blocks until the dialog closes; the AtomicBoolean carries the cancel
        // choice out of the lambda, Yes exports a config file first, and No enables without one.
        ApplicationManager.getApplication().invokeAndWait(() -> {
          int dialogResult = MessageDialogBuilder.yesNoCancel(ClangFormatBundle.message("cf.create.cf.file.title"),
                                                              ClangFormatBundle.message("cf.create.cf.file.message")).show(project);
          if (dialogResult == Messages.CANCEL) {
            fileCreationIsCancelled.set(true);
            return;
          }
          if (dialogResult == Messages.YES) {
            exportSettingsToClangFormatFileAndUpdateSettingsFromIt(project);
          }
        });
        if (fileCreationIsCancelled.get()) return false;
      }

      if (perProject) {
        // After the scheme has been copied, the settings are read again so the flag is set on the
        // new project scheme and not on the previous one.
        if (switchToProjectSchemeIfNeeded(project)) {
          settings = CodeStyle.getSettings(project);
          cfSettings = settings.getCustomSettings(ClangFormatSettings.class);
        }
      }
      cfSettings.ENABLED = clangFormatOn;
      fireClangFormatChanged(project);
    }
    return true;
  }

  public static boolean switchToProjectSchemeIfNeeded(@NotNull Project project) {
    // Copies the selected scheme into the project scheme and applies it; returns true only when a
    // copy was made.
    CodeStyleSchemesModel codeStyleSchemesModel = new CodeStyleSchemesModel(project);
    CodeStyleScheme scheme = codeStyleSchemesModel.getSelectedScheme();
    if (!codeStyleSchemesModel.isProjectScheme(scheme)) {
      codeStyleSchemesModel.copyToProject(scheme);
      codeStyleSchemesModel.apply();
      return true;
    }
    return false;
  }

  @Nullable
  public static PsiFile getAnchorFile(@NotNull PsiFile codeFile) {
    // A file whose context lies in another file, such as an injected fragment, is resolved
    // recursively through its host.
    PsiElement context = codeFile.getContext();
    if (context != null && context.getContainingFile() != codeFile) {
      return getAnchorFile(context.getContainingFile());
    }
    VirtualFile vf = codeFile.getViewProvider().getVirtualFile();
    // Non-local and scratch files have no anchor, which sends getContent to its project-level
    // fallback.
    return vf.isInLocalFileSystem() && !ScratchUtil.isScratch(vf) ? codeFile : null;
  }

  /**
   * @param project Project
   * @return a directory, which should usually contain the .clang-format file or {@code null} if it can't be found.
   */
  @Nullable
  public static VirtualFile getClangFormatRootDir(@NotNull Project project) {
    // The first initialized workspace's effective content root wins; the project base path is used
    // only when there is no workspace or it has no content root.
    List<CidrWorkspace> workspaces = CidrWorkspace.getInitializedWorkspaces(project);
    if (!workspaces.isEmpty()) {
      VirtualFile contentRoot = workspaces.get(0).getEffectiveContentRoot();
      if (contentRoot != null) return contentRoot;
    }

    String projectPath = project.getBasePath();
    if (projectPath != null) {
      return LocalFileSystem.getInstance().findFileByPath(projectPath);
    }

    return null;
  }

  public static boolean exportSettingsToClangFormatFileAndUpdateSettingsFromIt(@NotNull Project project) {
    VirtualFile contentRootDir = getClangFormatRootDir(project);
    return contentRootDir != null && exportSettingsToClangFormatFileInDirectoryAndUpdateSettingsFromIt(project, contentRootDir);
  }

  public static boolean exportSettingsToClangFormatFileInDirectoryAndUpdateSettingsFromIt(@NotNull Project project,
                                                                                          @NotNull VirtualFile containerDirForClangFormatFile) {
    // Caches are invalidated only after a successful export, so a failed export leaves the cached
    // content as it was.
    if (ClangFormatFileUtils.exportSettingsToClangFormatFileInDirectory(project, containerDirForClangFormatFile)) {
      fireClangFormatChanged(project);
      return true;
    }
    return false;
  }

  @Nullable
  public static VirtualFile getDirectoryForCreationOfClangFormatFileIfPossible(@NotNull Project project, @NotNull VirtualFile vfFileOrDir) {
    VirtualFile contentRootDir = getClangFormatRootDir(project);
    // Only files in project scope qualify; for root/src/a.cpp the common ancestor with root is
    // root itself, so the file is created at the content root.
    if (contentRootDir != null && ProjectScope.getProjectScope(project).contains(vfFileOrDir)) {
      return VfsUtilCore.getCommonAncestor(vfFileOrDir, contentRootDir);
    }
    return null;
  }

  public static boolean activeFileIsValidAndDoesntHaveClangFormatConfig(@NotNull Project project) {
    // With no selected editor, or with a file that is missing, out of scope or not a C-family
    // file, this returns false, so no dialog is offered.
    FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor();
    if (fileEditor == null) {
      return false;
    }

    VirtualFile virtualFile = fileEditor.getFile();
    if (virtualFile == null || getDirectoryForCreationOfClangFormatFileIfPossible(project, virtualFile) == null) {
      return false;
    }
    PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
    if (psiFile == null || !(psiFile.getLanguage() instanceof OCLanguage)) {
      return false;
    }

    // selected file doesn't have local .clang-format file and the editor content provider is also not .clang-format
    return !getContent(psiFile).contains("clang-format-file://");
  }
}
