/*
 * Draws rows from a Playlist that it holds and can replace, and treats a null playlist as empty
 * with null items. Each row is inflated from the layout id given to the constructor. Its title is
 * filled from the track at that position, and the row is activated when the playlist reports that
 * position as current. Each TrackHolder acts as its row's click and context-menu listener. It
 * passes the row's adapter position to the two listener interfaces, so callers play tracks and
 * build menus by index.
 */
package com.ralreria.Cita;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout, the current track marked; a tap plays a
 * track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

   public interface ItemClickListener {
      void onTrackClicked(int index);
   }

   public interface ItemContextMenuListener {
      void onCreateTrackMenu(ContextMenu menu, int trackIndex);
   }

   private final Context context;
   private final ItemClickListener clickListener;
   private final ItemContextMenuListener menuListener;
   private final int rowLayout;
   /**
    * Not final, so setPlaylist can swap it; null is allowed, and getItemCount then returns 0.
    */
   private Playlist playlist;

   public PlaylistAdapter(Context context, ItemClickListener clickListener,
                          ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
      this.context = context;
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
      this.rowLayout = rowLayout;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // Redraws everything, since the new playlist may differ in size and in its current track.
      notifyDataSetChanged();
   }

   public Object getItem(int index) {
      return (playlist != null ? playlist.getItem(index) : null);
   }

   @Override
   public int getItemCount() {
      return (playlist != null ? playlist.size() : 0);
   }

   @Override
   public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
      // the row layout's own layout params apply.
      return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
   }

   @Override
   public void onBindViewHolder(TrackHolder holder, int position) {
      // No null check is needed: binding only happens for positions below getItemCount, which is 0
      // without a playlist.
      AudioItem item = playlist.getItem(position);
      holder.title.setText(item.title);
      // The activated state lets the row layout's state-dependent background mark the current
      // track.
      holder.itemView.setActivated(playlist.isCurrentIndex(position));
   }

   class TrackHolder extends RecyclerView.ViewHolder
           implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView title;

      TrackHolder(View row) {
         super(row);
         title = (TextView) row.findViewById(R.id.title);
         row.setOnClickListener(this);
         row.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View v) {
         clickListener.onTrackClicked(getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,
                                      ContextMenu.ContextMenuInfo menuInfo) {
         menuListener.onCreateTrackMenu(menu, getAdapterPosition());
      }
   }
}
