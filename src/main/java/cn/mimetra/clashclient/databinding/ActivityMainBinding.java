/*
 * Gives typed access to the views of the activity_main layout. Either inflate overload inflates
 * the layout and passes its top view to bind, which finds every required child by id and hands
 * them all to the private constructor. A binding exists only when every lookup succeeded, so its
 * final fields are all non-null. If any child is absent, bind throws instead of returning a
 * partial binding. Once built, the binding holds no other state and has no call-order rules.
 */
package cn.mimetra.clashclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.mimetra.clashclient.R;

/**
 * Implements ViewBinding so a caller can take the layout's top view through getRoot without
 * knowing its concrete type.
 */
public final class ActivityMainBinding implements ViewBinding {

  /**
   * The layout's top view, which bind casts to FrameLayout; it is not one of the public child
   * fields.
   */
  private final FrameLayout rootView;

  /**
   * The public fields are filled once by the constructor and never reassigned; each one is the
   * child with the matching R.id entry.
   */
  public final ComposeView backgroundHost;
  public final ComposeView popupHost;
  public final ComposeView topBarHost;
  public final ComposeView updateBarHost;
  public final ScrollView contentScroll;
  public final LinearLayout contentRoot;
  public final LinearLayout homePanel;
  public final LinearLayout mainPanel;
  public final LinearLayout minePanel;
  public final ComposeView plansPanelHost;
  public final ComposeView pluginsPanelHost;
  public final ComposeView themeSettingsHost;
  public final ComposeView bottomBarHost;
  public final ComposeView authCardHost;
  public final ComposeView statsRowHost;
  public final ComposeView connectCardHost;
  public final ComposeView modeCardHost;
  public final ComposeView nodeCardHost;
  public final ComposeView planCardHost;
  public final ComposeView purchaseCardHost;
  public final ComposeView inviteCard;
  public final ComposeView logCardHost;
  public final ComposeView accountInfoHost;
  public final ComposeView announcementCardHost;

  /**
   * Private, so a binding can only come from bind, which checks every view before calling here;
   * the argument order differs from the lookup order in bind, so the two must be kept in step by
   * name.
   */
  private ActivityMainBinding(FrameLayout rootView,
                              ComposeView backgroundHost,
                              ComposeView popupHost,
                              ComposeView topBarHost,
                              ComposeView updateBarHost,
                              ScrollView contentScroll,
                              LinearLayout contentRoot,
                              LinearLayout homePanel,
                              LinearLayout mainPanel,
                              LinearLayout minePanel,
                              ComposeView plansPanelHost,
                              ComposeView pluginsPanelHost,
                              ComposeView themeSettingsHost,
                              ComposeView bottomBarHost,
                              ComposeView authCardHost,
                              ComposeView statsRowHost,
                              ComposeView connectCardHost,
                              ComposeView modeCardHost,
                              ComposeView nodeCardHost,
                              ComposeView planCardHost,
                              ComposeView purchaseCardHost,
                              ComposeView inviteCard,
                              ComposeView logCardHost,
                              ComposeView accountInfoHost,
                              ComposeView announcementCardHost) {
    this.rootView = rootView;
    this.backgroundHost = backgroundHost;
    this.popupHost = popupHost;
    this.topBarHost = topBarHost;
    this.updateBarHost = updateBarHost;
    this.contentScroll = contentScroll;
    this.contentRoot = contentRoot;
    this.homePanel = homePanel;
    this.mainPanel = mainPanel;
    this.minePanel = minePanel;
    this.plansPanelHost = plansPanelHost;
    this.pluginsPanelHost = pluginsPanelHost;
    this.themeSettingsHost = themeSettingsHost;
    this.bottomBarHost = bottomBarHost;
    this.authCardHost = authCardHost;
    this.statsRowHost = statsRowHost;
    this.connectCardHost = connectCardHost;
    this.modeCardHost = modeCardHost;
    this.nodeCardHost = nodeCardHost;
    this.planCardHost = planCardHost;
    this.purchaseCardHost = purchaseCardHost;
    this.inviteCard = inviteCard;
    this.logCardHost = logCardHost;
    this.accountInfoHost = accountInfoHost;
    this.announcementCardHost = announcementCardHost;
  }

  /**
   * Returns the same FrameLayout object on every call.
   */
  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attachment; the inflated root then gets no layout params
   * derived from a parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used by the inflater to build the root's layout params, even when attachToParent
   * is false.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent,
                                            boolean attachToParent) {
    // Inflates with attachment off even when the caller asked for it, because LayoutInflater
    // returns the parent rather than the layout's own root when attaching; bind needs the layout
    // root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true flag with a null parent fails here with a NullPointerException, so a parent is
    // required whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is already attached at this point if requested; bind only reads it and does not
    // change the hierarchy.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View view) {
    // Views are looked up in id-name order; the first missing one is reported.
    int id;
    // Labelled block: every failed lookup breaks out to the throw below and skips the constructor,
    // and id is set before each lookup so that, after a break, it still holds the id of the view
    // that was not found.
    missingId: {
      id = R.id.accountInfoHost;
      ComposeView accountInfoHost = ViewBindings.findChildViewById(view, id);
      // A view with the right id but a different class than the local variable's type would fail
      // with a ClassCastException here rather than take this null path.
      if (accountInfoHost == null) break missingId;

      id = R.id.announcementCardHost;
      ComposeView announcementCardHost = ViewBindings.findChildViewById(view, id);
      if (announcementCardHost == null) break missingId;

      id = R.id.authCardHost;
      ComposeView authCardHost = ViewBindings.findChildViewById(view, id);
      if (authCardHost == null) break missingId;

      id = R.id.backgroundHost;
      ComposeView backgroundHost = ViewBindings.findChildViewById(view, id);
      if (backgroundHost == null) break missingId;

      id = R.id.bottomBarHost;
      ComposeView bottomBarHost = ViewBindings.findChildViewById(view, id);
      if (bottomBarHost == null) break missingId;

      id = R.id.connectCardHost;
      ComposeView connectCardHost = ViewBindings.findChildViewById(view, id);
      if (connectCardHost == null) break missingId;

      id = R.id.contentRoot;
      LinearLayout contentRoot = ViewBindings.findChildViewById(view, id);
      if (contentRoot == null) break missingId;

      id = R.id.contentScroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(view, id);
      if (contentScroll == null) break missingId;

      id = R.id.homePanel;
      LinearLayout homePanel = ViewBindings.findChildViewById(view, id);
      if (homePanel == null) break missingId;

      id = R.id.inviteCard;
      ComposeView inviteCard = ViewBindings.findChildViewById(view, id);
      if (inviteCard == null) break missingId;

      id = R.id.logCardHost;
      ComposeView logCardHost = ViewBindings.findChildViewById(view, id);
      if (logCardHost == null) break missingId;

      id = R.id.mainPanel;
      LinearLayout mainPanel = ViewBindings.findChildViewById(view, id);
      if (mainPanel == null) break missingId;

      id = R.id.minePanel;
      LinearLayout minePanel = ViewBindings.findChildViewById(view, id);
      if (minePanel == null) break missingId;

      id = R.id.modeCardHost;
      ComposeView modeCardHost = ViewBindings.findChildViewById(view, id);
      if (modeCardHost == null) break missingId;

      id = R.id.nodeCardHost;
      ComposeView nodeCardHost = ViewBindings.findChildViewById(view, id);
      if (nodeCardHost == null) break missingId;

      id = R.id.planCardHost;
      ComposeView planCardHost = ViewBindings.findChildViewById(view, id);
      if (planCardHost == null) break missingId;

      id = R.id.plansPanelHost;
      ComposeView plansPanelHost = ViewBindings.findChildViewById(view, id);
      if (plansPanelHost == null) break missingId;

      id = R.id.pluginsPanelHost;
      ComposeView pluginsPanelHost = ViewBindings.findChildViewById(view, id);
      if (pluginsPanelHost == null) break missingId;

      id = R.id.popupHost;
      ComposeView popupHost = ViewBindings.findChildViewById(view, id);
      if (popupHost == null) break missingId;

      id = R.id.purchaseCardHost;
      ComposeView purchaseCardHost = ViewBindings.findChildViewById(view, id);
      if (purchaseCardHost == null) break missingId;

      id = R.id.statsRowHost;
      ComposeView statsRowHost = ViewBindings.findChildViewById(view, id);
      if (statsRowHost == null) break missingId;

      id = R.id.themeSettingsHost;
      ComposeView themeSettingsHost = ViewBindings.findChildViewById(view, id);
      if (themeSettingsHost == null) break missingId;

      id = R.id.topBarHost;
      ComposeView topBarHost = ViewBindings.findChildViewById(view, id);
      if (topBarHost == null) break missingId;

      id = R.id.updateBarHost;
      ComposeView updateBarHost = ViewBindings.findChildViewById(view, id);
      if (updateBarHost == null) break missingId;

      // The cast assumes the layout's top element is a FrameLayout; any other root type throws a
      // ClassCastException even when all children were found.
      return new ActivityMainBinding((FrameLayout) view,
          backgroundHost, popupHost, topBarHost, updateBarHost, contentScroll, contentRoot, homePanel,
          mainPanel, minePanel, plansPanelHost, pluginsPanelHost, themeSettingsHost, bottomBarHost,
          authCardHost, statsRowHost, connectCardHost, modeCardHost, nodeCardHost, planCardHost,
          purchaseCardHost, inviteCard, logCardHost, accountInfoHost, announcementCardHost);
    }
    // Reached only through a break, so id names the missing view; getResourceName gives a name in
    // package:type/entry form, for example cn.mimetra.clashclient:id/popupHost if that host were
    // missing.
    throw new NullPointerException("Missing required view with ID: "
        .concat(view.getResources().getResourceName(id)));
  }
}
