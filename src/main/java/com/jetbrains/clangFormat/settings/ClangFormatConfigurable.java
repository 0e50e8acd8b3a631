/*
 * Builds the clang-format panel in the general code style options: a single checkbox bound to
 * ClangFormatSettings.ENABLED, plus a small note below it. The checkbox is kept in step with
 * clangd through the ClangdSettingsListener.TOPIC_UI message bus topic. createComponent must run
 * first, because it creates the widgets and sets myProject, and isModified, apply, reset and
 * setupClangdUISync all use them. disposeUIResources ends the subscription and drops the
 * references. The no-argument isModified and apply do nothing, so edits flow only through the
 * CodeStyleSettings overloads.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.application.options.GeneralCodeStyleOptionsProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;
import com.jetbrains.clangFormat.messages.ClangFormatBundle;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("AccessStaticViaInstance")
public class ClangFormatConfigurable extends CodeStyleSettingsProvider implements GeneralCodeStyleOptionsProvider {
  private JBCheckBox myClangFormatEnabled;
  private JTextPane myNotificationWithClangdEnableRef;

  /**
   * Owns the message bus connection. Disposing it ends the clangd subscription.
   */
  private Disposable myUILifeTimeDisposable;
  private Project myProject;

  @Nullable
  @Override
  public JComponent createComponent() {
    myClangFormatEnabled = new JBCheckBox(ClangFormatBundle.message("cf.config.enable"));

    final JPanel result = new JPanel();
    result.setLayout(new BoxLayout(result, BoxLayout.LINE_AXIS));
    JPanel panel = new JPanel(new VerticalFlowLayout());
    result.setBorder(IdeBorderFactory.createTitledBorder(ClangFormatBundle.message("cf.config.title"), false));

    panel.add(myClangFormatEnabled);

    myNotificationWithClangdEnableRef = new JTextPane();
    myNotificationWithClangdEnableRef.setBorder(JBUI.Borders.emptyLeft(20));
    panel.add(myNotificationWithClangdEnableRef);

    panel.setAlignmentY(Component.TOP_ALIGNMENT);
    result.add(panel);

    // myProject must be assigned before setupClangdUISync, which dereferences it to register the
    // disposable and reach the message bus.
    myProject = ProjectUtil.guessCurrentProject(null);
    setupClangdUISync();

    return result;
  }

  @Override
  public boolean isModified(@NotNull CodeStyleSettings settings) {
    // Compares the checkbox against the stored flag. For example, a ticked box with ENABLED false
    // reports a change.
    return myClangFormatEnabled.isSelected() != settings.getCustomSettings(ClangFormatSettings.class).ENABLED;
  }

  @Override
  public void apply(@NotNull CodeStyleSettings settings) {
    final ClangFormatSettings clangFormatSettings = settings.getCustomSettings(ClangFormatSettings.class);
    clangFormatSettings.ENABLED = myClangFormatEnabled.isSelected();
  }

  @Override
  public void reset(@NotNull CodeStyleSettings settings) {
    myClangFormatEnabled.setSelected(settings.getCustomSettings(ClangFormatSettings.class).ENABLED);
  }

  public void setupClangdUISync() {
    Messages.configureMessagePaneUi(myNotificationWithClangdEnableRef, ClangFormatBundle.message("cf.config.override.standard"), UIUtil.FontSize.SMALL);

    myUILifeTimeDisposable = Disposer.newDisposable("ClangFormatConfigurableUI");
    // The disposable is registered under the project, so the subscription ends when the project is
    // disposed even if disposeUIResources is never called.
    Disposer.register(myProject, myUILifeTimeDisposable);

    myProject.getMessageBus().
      connect(myUILifeTimeDisposable).
      subscribe(ClangdSettingsListener.TOPIC_UI, new ClangdSettingsListener() {
        @Override
        public void onClangdOnChanged(final boolean clangdOnInUI) {
          // Only a clangd-off event changes the checkbox. A clangd-on event leaves it as it is.
          if (!clangdOnInUI) {
            myClangFormatEnabled.setSelected(false);
          }
        }
      });

    // Ticking the box announces clangd as on. Unticking publishes nothing, so the listener above
    // unticking the box on clangd-off cannot start a loop of events.
    myClangFormatEnabled.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        final boolean clangFormatEnabled = myClangFormatEnabled.isSelected();
        if (clangFormatEnabled) {
          myProject.getMessageBus().syncPublisher(ClangdSettingsListener.TOPIC_UI).onClangdOnChanged(true);
        }
      }
    });
  }

  @Override
  public void disposeUIResources() {
    myClangFormatEnabled = null;
    myProject = null;

    // The null check covers the case where createComponent never ran, so no disposable exists.
    if (myUILifeTimeDisposable != null) {
      Disposer.dispose(myUILifeTimeDisposable);
      myUILifeTimeDisposable = null;
    }
  }

  /**
   * Returning false means no separate settings page is requested. The checkbox appears only in the
   * general panel built by createComponent.
   */
  @Override
  public boolean hasSettingsPage() {
    return false;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {

  }

  @Nullable
  @Override
  public CustomCodeStyleSettings createCustomSettings(@NotNull CodeStyleSettings settings) {
    // This is the instance later returned by getCustomSettings(ClangFormatSettings.class) for that
    // settings object.
    return new ClangFormatSettings(settings);
  }
}
