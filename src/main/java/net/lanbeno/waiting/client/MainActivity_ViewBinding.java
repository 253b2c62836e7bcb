/*
 * Binds the sixteen views of MainActivity by resource id into its protected fields, and clears
 * them again in unbind. ButterKnife.bind(this) in MainActivity.onCreate is what leads here.
 */
package net.lanbeno.waiting.client;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    // The one-argument form searches the activity's whole window, starting from its decor view.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the inflated layout or the view has another
    // type. Both MainActivity layouts must therefore contain all sixteen ids.
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", FrameLayout.class);
    target.media = Utils.findRequiredViewAsType(source, R.id.media, "field 'media'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.video = Utils.findRequiredViewAsType(source, R.id.video, "field 'video'", VideoView.class);
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.info, "field 'info'", TextView.class);
    target.host = Utils.findRequiredViewAsType(source, R.id.host, "field 'host'", TextView.class);
    target.notice = Utils.findRequiredViewAsType(source, R.id.notice, "field 'notice'", TextView.class);
    target.now = Utils.findRequiredViewAsType(source, R.id.now, "field 'now'", TextView.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.next, "field 'next'", TextView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.call = Utils.findRequiredViewAsType(source, R.id.call, "field 'call'", FrameLayout.class);
    target.call_name = Utils.findRequiredViewAsType(source, R.id.call_name, "field 'call_name'", TextView.class);
    target.call_message = Utils.findRequiredViewAsType(source, R.id.call_message, "field 'call_message'", TextView.class);
    target.connecting = Utils.findRequiredViewAsType(source, R.id.connecting, "field 'connecting'", TextView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before nulling the fields makes a second unbind throw instead of running
    // again silently.
    this.target = null;

    target.root = null;
    target.media = null;
    target.image = null;
    target.video = null;
    target.logo = null;
    target.name = null;
    target.info = null;
    target.host = null;
    target.notice = null;
    target.now = null;
    target.next = null;
    target.list = null;
    target.call = null;
    target.call_name = null;
    target.call_message = null;
    target.connecting = null;
  }
}
