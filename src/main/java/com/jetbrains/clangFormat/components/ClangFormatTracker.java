/*
 * At project startup (skipped in unit test mode), links ClangFormat to the rest of the IDE. It
 * tells clangd settings whether formatting goes through clangd, and listens for code style,
 * clangd-setting and color scheme changes. It also watches the file system for clang-format config
 * files and turns ClangFormat on once for projects that already contain such a file. Every
 * subscription is tied to the given parent disposable; disposing the parent removes the listeners
 * and tells clangd that ClangFormat is off. Relevant changes are passed on through
 * ClangFormatUtils.fireClangFormatChanged.
 */
package com.jetbrains.clangFormat.components;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.documentation.DocumentationComponent;
import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.codeInsight.documentation.QuickDocUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsListener;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.clangFormat.ClangFormatUtils;
import com.jetbrains.clangFormat.language.ClangConfigFileUtils;
import com.jetbrains.clangFormat.settings.ClangFormatSettings;
import com.jetbrains.jsonSchema.impl.JsonCachedValues;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Tracks ClangFormat settings and configuration file changes.
 */
public class ClangFormatTracker implements StartupActivity.DumbAware {

  /**
   * Project-level property key that records whether the one-time auto-enable check has run; an
   * absent key reads as true, meaning not yet checked.
   */
  @NonNls private static final String clangFormatFirstCheck = "cf.first.check.clang-format";

  @Override
  public void runActivity(@NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) return;
    // The project itself is the parent disposable, so the listeners live until the project is
    // disposed.
    activateClangFormatTracker(project, project);
  }

  public static void activateClangFormatTracker(@NotNull Project project, @NotNull Disposable parent) {
    notifyClangdAboutFormatActivity(project, true /* we are here means Clang Format plugin installed */);
    activateClangdTracker(project, parent);
    activateClangFormatFileTracker(project, parent);
    checkClangFormatIsOnByDefaultIfClangFormatFileExists(project);
  }

  private static void checkClangFormatIsOnByDefaultIfClangFormatFileExists(@NotNull Project project) {
    VirtualFile clangFormatRootDir = ClangFormatUtils.getClangFormatRootDir(project);
    // isFirstCheck clears its flag as a side effect, so it is consumed whenever a root dir exists,
    // even if ClangFormat is already enabled or no config file is there. For example, a project
    // with a root dir but no .clang-format uses up the check, and adding the file later does not
    // auto-enable ClangFormat.
    if (clangFormatRootDir != null && isFirstCheck(project) &&
        !CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings.class).ENABLED &&
        (ClangFormatFileUtils.hasClangFormatFileInDirectory(clangFormatRootDir, ".clang-format") ||
         ClangFormatFileUtils.hasClangFormatFileInDirectory(clangFormatRootDir, "_clang-format"))) {
      // we are here: clang-format file exists, it is a first time for project to check it, previously clang-format was disabled:
      // let's turn it on.
      ApplicationManager.getApplication().invokeLater(() -> ClangFormatUtils.setClangFormatEnabled(project, true, true));
    }
  }

  /**
   * Returns true only on the first call for a project: it reads the flag with a default of true,
   * then saves false.
   */
  private static boolean isFirstCheck(@NotNull Project project) {
    PropertiesComponent projectProperties = PropertiesComponent.getInstance(project);
    if (!projectProperties.getBoolean(clangFormatFirstCheck, true)) {
      return false;
    }
    // Stored against a default of true, so false is kept as an explicit value and later reads
    // return false.
    projectProperties.setValue(clangFormatFirstCheck, false, true);
    return true;
  }

  /**
   * 1. Notify clangd about formatter changes: toggle switch 'Format via Clangd' on ClangFormat on/off change
   * 2. Disable ClangFormat when clangd is turned off, otherwise fire a ClangFormat change.
   * 3. Invalidate cached data of opened clang-format files on color scheme change.
   * @param project The project.
   * @param parent The parent disposable.
   */
  private static void activateClangdTracker(@NotNull Project project, @NotNull Disposable parent) {
    // Any code style change sends the flag again with pluginOn true, so formatViaClangd follows
    // the current ENABLED value.
    CodeStyleSettingsListener codeStyleSettingsListener = event -> {
      notifyClangdAboutFormatActivity(project, true /* we are here means Clang Format plugin installed */);
    };
    CodeStyleSettingsManager.getInstance(project).subscribe(codeStyleSettingsListener, parent);

    // When the parent is disposed, clangd is told the plugin is off, which forces formatViaClangd
    // to false whatever ENABLED is.
    Disposer.register(parent, () -> {
      notifyClangdAboutFormatActivity(project, false /* tracker disposed */);
    });
    project.getMessageBus().connect(parent).subscribe(ClangdSettingsListener.TOPIC, new ClangdSettingsListener() {
      @Override
      public void onClangdOnChanged(boolean value) {
        // Turning clangd off while ClangFormat is enabled disables ClangFormat. In every other
        // case (clangd turned on, or ClangFormat already off) only a change event is fired.
        if (!value && CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings.class).ENABLED) {
          ClangFormatUtils.setClangFormatEnabled(project, false, false);
        } else {
          // send formatter switch to clangd
          ClangFormatUtils.fireClangFormatChanged(project);
        }
      }
    });

    // On a color scheme change, each open clang-format config file that has loaded PSI has its
    // cached JSON object cleared. If quick documentation is showing an element from that file, the
    // documentation tool window is refreshed too.
    project.getMessageBus().connect(parent).subscribe(EditorColorsManager.TOPIC, scheme -> {
      // invalidate caches for opened .clang-format files
      FileEditor[] allEditors = FileEditorManager.getInstance(project).getAllEditors();
      FileDocumentManager documentManager = FileDocumentManager.getInstance();
      PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
      DocumentationComponent component = QuickDocUtil.getActiveDocComponent(project);
      // documentedFile stays null when there is no active doc component or it has no element.
      PsiFile documentedFile = component == null ? null : component.getElement() == null ? null : component.getElement().getContainingFile();

      for (FileEditor editor : allEditors) {
        VirtualFile virtualFile = editor.getFile();
        if (virtualFile != null && ClangConfigFileUtils.isClangFormatConfig(virtualFile)) {
          Document document = documentManager.getDocument(virtualFile);
          if (document != null) {
            // getCachedPsiFile does not build PSI, so files without loaded PSI are skipped.
            PsiFile file = psiDocumentManager.getCachedPsiFile(document);
            if (file != null) {
              JsonCachedValues.OBJECT_FOR_FILE_KEY.set(file, null);
              // Identity comparison against the file whose element the doc popup is showing.
              if (documentedFile == file) {
                DocumentationManager.getInstance(project).updateToolwindowContext();
              }
            }
          }
        }
      }
    });
  }

  /**
   * Notify Clangd Settings about Clang Format presence, so it updates 'Format via Clangd' cached status
   *
   * @param project the project.
   * @param pluginOn True if Clang Format plugin is enabled/on.
   */
  private static void notifyClangdAboutFormatActivity(@NotNull Project project, boolean pluginOn) {
    // Returns early for a disposed project, which can be the case when this is called from the
    // disposal callback.
    if (project.isDisposed()) return;

    ClangFormatSettings cf = CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings.class);
    // formatting via clang-format is on -- both format and plugin are ON now
    boolean formatViaClangd = cf.ENABLED && pluginOn;
    ClangdSettings clangdSettings = ClangdSettings.getInstance(project);
    clangdSettings.setFormatViaClangd(formatViaClangd);
    // In unit test mode, clangd itself is also switched on whenever formatting via clangd is on.
    if (formatViaClangd && ApplicationManager.getApplication().isUnitTestMode()) {
      clangdSettings.setClangdEnabled(true);
    }
  }

  public static void activateClangFormatFileTracker(@NotNull Project project, @NotNull Disposable parent) {
    // VirtualFileManager is application-wide, so this listener sees file changes from any
    // location, not just this project. It is removed when the parent is disposed.
    VirtualFileManager.getInstance().addVirtualFileListener(new VirtualFileListener() {
      @Override
      public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
        // For a rename, both the old and new names are checked, so renaming a file to or away from
        // a clang-format name both fire a change.
        if ("name".equals(event.getPropertyName())) {
          if (ClangConfigFileUtils.isClangFormatName((String) event.getNewValue()) ||
              ClangConfigFileUtils.isClangFormatName((String) event.getOldValue())) {
            ClangFormatUtils.fireClangFormatChanged(project);
          }
        }
      }

      @Override
      public void fileCreated(@NotNull VirtualFileEvent event) {
        notifyMaybeClangFormatFileChange(event);
      }

      @Override
      public void fileDeleted(@NotNull VirtualFileEvent event) {
        notifyMaybeClangFormatFileChange(event);
      }

      @Override
      public void contentsChanged(@NotNull VirtualFileEvent event) {
        notifyMaybeClangFormatFileChange(event);
      }

      private void notifyMaybeClangFormatFileChange(@NotNull VirtualFileEvent event) {
        VirtualFile vfChangedFile = event.getFile();

        // For creation, deletion and content edits, the changed file itself decides whether a
        // change is fired.
        if (ClangConfigFileUtils.isClangFormatConfig(vfChangedFile)) {
          ClangFormatUtils.fireClangFormatChanged(project);
        }
      }
    }, parent);
  }
}
