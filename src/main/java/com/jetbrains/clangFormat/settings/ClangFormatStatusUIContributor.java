/*
 * Feeds the code style status bar widget with indent options from the clang-format-overridden
 * transient settings. It also builds the widget's action menu, choosing the actions by whether
 * clang-format is enabled and has an active provider. All lookups go through an anchor file, which
 * is the file from ClangFormatUtils.getAnchorFile or, failing that, the edited file itself. Status
 * text and group title switch between the base indent text and clang-format text. Each status text
 * request may schedule a one-time balloon advertisement, which is limited to once per project per
 * message key through PropertiesComponent flags.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.application.options.CodeStyle;
import com.intellij.ide.actions.OpenFileAction;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.IndentStatusBarUIContributor;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.psi.codeStyle.statusbar.CodeStyleStatusBarWidget;
import com.intellij.psi.codeStyle.statusbar.CodeStyleStatusBarWidgetFactory;
import com.intellij.util.Alarm;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.cidr.lang.ui.OCLongActionUtil;
import com.jetbrains.clangFormat.ClangFormatUtils;
import com.jetbrains.clangFormat.messages.ClangFormatBundle;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class ClangFormatStatusUIContributor extends IndentStatusBarUIContributor {
  private final PsiFile myAnchorCodeFile;

  public ClangFormatStatusUIContributor(@NotNull TransientCodeStyleSettings transientSettings) {
    super(ClangFormatFileUtils.getOverriddenIndentOptions(transientSettings));

    final PsiFile codeFile = transientSettings.getPsiFile();
    // When the transient settings carry no PsiFile, the anchor is null. getActions then returns an
    // empty array, and the text methods fall back to the base texts.
    final PsiFile anchorFile = codeFile == null ? null : ClangFormatUtils.getAnchorFile(codeFile);
    myAnchorCodeFile = anchorFile != null ? anchorFile : codeFile;
  }

  @Override
  public boolean areActionsAvailable(@NotNull VirtualFile codeFile) {
    // Actions are reported as available for every file. Which actions appear is decided in
    // getActions.
    return true;
  }

  @Override
  public AnAction @Nullable [] getActions(@NotNull PsiFile codeFile) {
    if (myAnchorCodeFile == null) {
      return AnAction.EMPTY_ARRAY;
    }

    // Here the provider is only required to be applicable. Its activity is tested below, so an
    // applicable but inactive provider still leads to the "enable" action.
    final ClangFormatChangeSettingsProvider provider = ClangFormatUtils.findApplicableClangFormatProvider(myAnchorCodeFile);

    final List<AnAction> actions = new ArrayList<>();
    final Project project = myAnchorCodeFile.getProject();
    final ClangFormatSettings clangFormatSettings = CodeStyle.getCustomSettings(myAnchorCodeFile, ClangFormatSettings.class);
    // An example of the else branch: if ENABLED is true but the provider is inactive for this file
    // type, the menu offers the default indent configure action plus "enable".
    if (clangFormatSettings.ENABLED &&
        provider != null &&
        provider.isActive(project, myAnchorCodeFile.getFileType())) {
      ClangFormatFileUtils.saveAllClangFormatDocuments();

      // A null content, for example when withTimeout gives up after the OCLongActionUtil timeout,
      // becomes an empty string. The file-related actions are then skipped, leaving only
      // "disable".
      String content = StringUtil.notNullize(ProgressIndicatorUtils.withTimeout(OCLongActionUtil.getTimeoutInMs(), () -> ClangFormatUtils.getContent(myAnchorCodeFile)));
      if (!content.isEmpty()) {
        String fileName = myAnchorCodeFile.getName();

        // If the file named by SOURCE_URL exists, the menu offers to open it. Otherwise it offers
        // to create one, but only when the content is not error content and a directory for
        // creation is found.
        final VirtualFile vfClangFormat = ClangFormatFileUtils.getClangFormatFile(clangFormatSettings.SOURCE_URL, true);
        if (vfClangFormat != null) {
          actions.add(DumbAwareAction.create(ClangFormatBundle.message("cf.action.open.file", StringUtil.escapeMnemonics(fileName)),
                                             event -> OpenFileAction.openFile(vfClangFormat, project)));
        } else if(!ClangFormatUtils.isErrorContent(content)) {
          VirtualFile creationDir = ClangFormatUtils.getDirectoryForCreationOfClangFormatFileIfPossible(project, myAnchorCodeFile.getVirtualFile());
          if (creationDir != null) {
            actions.add(DumbAwareAction.create(ClangFormatBundle.message("cf.action.create.file"),
                                               event -> ClangFormatUtils.exportSettingsToClangFormatFileInDirectoryAndUpdateSettingsFromIt(project, creationDir)));
          }
        }

        // Opens the full option set built from the content and the anchor file's name, so it is
        // offered only when content is non-empty.
        actions.add(DumbAwareAction.create(ClangFormatBundle.message("cf.action.open.full.set", StringUtil.escapeMnemonics(fileName)),
                                           event -> OpenFileAction.openFile(ClangFormatUtils.getActualClangFormatOptionsFile(content, fileName), project)));
     }
      actions.add(DumbAwareAction.create(ClangFormatBundle.message("cf.action.disable"),
                                         event -> ClangFormatUtils.setClangFormatEnabled(project, false, true)));
    } else {
      // In the else branch, "enable" needs an applicable provider. Without one, only the default
      // configure action remains.
      actions.add(CodeStyleStatusBarWidgetFactory.createDefaultIndentConfigureAction(myAnchorCodeFile));
      if (provider != null) {
        actions.add(DumbAwareAction.create(ClangFormatBundle.message("cf.action.enable"),
                                           event -> ClangFormatUtils.setClangFormatEnabled(project, true, true)));
      }
    }
    return actions.toArray(AnAction.EMPTY_ARRAY);
  }

  @Override
  public @Nullable String getActionGroupTitle() {
    return getStringWithAdvertise(super.getActionGroupTitle(), ClangFormatBundle.message("cf.action.group.title"), false);
  }

  @Override
  public @NotNull String getStatusText(@NotNull PsiFile codeFile) {
    // The base text is computed for the anchor file, not for the codeFile argument. withAdvertise
    // is true, so status text requests are what trigger advertisements.
    return getStringWithAdvertise(super.getStatusText(myAnchorCodeFile), ClangFormatBundle.message("cf.hint.text.overridden"), true);
  }

  /**
   * Returns enabledText only when an anchor exists, ENABLED is set and an active provider is
   * found. In every other case it returns disabledText.
   */
  @Contract("null, _, _ -> null")
  public @NlsContexts.PopupTitle String getStringWithAdvertise(@Nullable @NlsContexts.PopupTitle String disabledText,
                                       @Nullable @NlsContexts.PopupTitle String enabledText,
                                       boolean withAdvertise) {
    if (myAnchorCodeFile == null) {
      return disabledText;
    }
    final ClangFormatSettings cf = CodeStyle.getCustomSettings(myAnchorCodeFile, ClangFormatSettings.class);
    if (withAdvertise) {
      // The advertisement is scheduled before the check below, so it can appear whichever text is
      // returned.
      advertise(myAnchorCodeFile.getProject(), cf);
    }
    if (cf.ENABLED && ClangFormatUtils.findActiveClangFormatProvider(myAnchorCodeFile) != null) {
      return enabledText;
    }
    return disabledText;
  }

  @Override
  public @Nullable AnAction createDisableAction(@NotNull final Project project) {
    // The base class offers no disable action. Disabling is offered through getActions instead.
    return null;
  }

  @Override
  public @Nullable String getHint() {
    // The hint depends only on an active provider for the anchor. The ENABLED flag is not
    // consulted here.
    if (myAnchorCodeFile != null) {
      if (ClangFormatUtils.findActiveClangFormatProvider(myAnchorCodeFile) != null) {
        return ClangFormatBundle.message("cf.hint.text.overridden");
      }
    }

    return null;
  }

  private static void advertise(@NotNull Project project, @NotNull ClangFormatSettings cf) {
    String message = getAdvertisementText(project, cf);
    if (message != null) {
      // The alarm runs on the Swing thread and is tied to the project. The balloon is requested
      // 500 ms later, in a non-modal state.
      Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, project);
      alarm.addRequest(() -> {
        BalloonBuilder builder = JBPopupFactory.getInstance().createBalloonBuilder(new JLabel(message));
        IdeFrame frame = WindowManagerEx.getInstanceEx().findFrameFor(project);
        if (frame != null && frame.getStatusBar() != null) {
          StatusBarWidget widget = frame.getStatusBar().getWidget(CodeStyleStatusBarWidget.WIDGET_ID);
          // The balloon is shown only when the frame, its status bar and a custom code style
          // widget all exist. Otherwise nothing appears.
          if (widget instanceof CustomStatusBarWidget) {
            JComponent statusBarComponent = ((CustomStatusBarWidget)widget).getComponent();
            // A callout shift of half the widget's height centres the pointer on the widget
            // vertically.
            final Balloon balloon = builder
              .setCalloutShift(statusBarComponent.getHeight() / 2)
              .setDisposable(project)
              .setHideOnClickOutside(true)
              .createBalloon();
            balloon.showInCenterOf(statusBarComponent);
          }
        }
      }, 500, ModalityState.NON_MODAL);
    }
  }

  private static @Nullable @Nls String getAdvertisementText(@NotNull Project project, @NotNull ClangFormatSettings cf) {
    final PropertiesComponent projectProperties = PropertiesComponent.getInstance(project);
    // The enabled message takes precedence. When the flag is off, a different message is shown
    // only if the SOURCE_URL file exists, and otherwise there is no advertisement.
    if (cf.ENABLED) {
      return getAdvertisementMessage(projectProperties, "cf.advertisement.text.overridden");
    }
    else if (ClangFormatFileUtils.getClangFormatFile(cf.SOURCE_URL, true) != null) {
      return getAdvertisementMessage(projectProperties, "cf.advertisement.text.has.clang-format");
    }
    return null;
  }

  // each advertisement is shown only once per project
  private static @Nullable @Nls @NlsSafe String getAdvertisementMessage(@NotNull PropertiesComponent projectProperties, @Nls @NotNull @PropertyKey(resourceBundle = "messages.ClangFormatBundle") String messageId) {
    // The flag is keyed by message id and set before the text is returned. The first call for a
    // key returns the text, and every later call returns null.
    if (projectProperties.getBoolean(messageId)) return null;
    projectProperties.setValue(messageId, true);
    return ClangFormatBundle.message(messageId);
  }

  @Override
  public boolean isShowFileIndentOptionsEnabled() {
    // Returning false hides the per-file indent options in the widget.
    return false;
  }
}
