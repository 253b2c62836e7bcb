/*
 * Assigns FollowActivity's three bound view fields by id from a view tree, and clears them again
 * on unbind.
 */
package net.lanbeno.waiting.client;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FollowActivity_ViewBinding implements Unbinder {
  private FollowActivity target;

  public FollowActivity_ViewBinding(FollowActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FollowActivity_ViewBinding(FollowActivity target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing or the view has another type; the quoted text
    // names the field in that error.
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", FrameLayout.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", LinearLayout.class);
    target.connecting = Utils.findRequiredViewAsType(source, R.id.connecting, "field 'connecting'", TextView.class);
  }

  @Override
  public void unbind() {
    FollowActivity target = this.target;
    // A second unbind throws, since the first sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.root = null;
    target.list = null;
    target.connecting = null;
  }
}
