/*
 * Starts the local Radio server and launches Audio361869. It waits up to five seconds for the list
 * to get an adapter, because the rows only appear once the podcast feed has been read. It then
 * checks the action-bar title and that the rows follow the screen's title and type arrays.
 */
package com.ralreria.Cita;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio361869Test {

   @Test
   public void opensWithItsTitleAndItsTracksInOrder() throws Exception {
      Radio.start();
      Host host = new Host(RuntimeEnvironment.getApplication());
      Audio361869 screen = host.launch(Audio361869.class).get();
      // Its podcast feed is expanded first, so the rows come once the manager has read it.
      host.settle(5000, () -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null);

      assertEquals("Audio 361869", screen.getSupportActionBar().getTitle().toString());
      RecyclerView list = host.list(screen);
      String[] titles = screen.getResources().getStringArray(R.array.Audio361869_track_titles);
      String[] types = screen.getResources().getStringArray(R.array.Audio361869_track_types);
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < titles.length; i++) {
         // A PODCAST entry is expected to appear as its feed's two episodes; every other type
         // keeps its own title. For example, types URL, PODCAST give three rows.
         rows.addAll("PODCAST".equals(types[i]) ? Arrays.asList("Episode 1", "Episode 2") :
                 Collections.singletonList(titles[i]));
      }
      // This counts laid-out children, so it expects every row to be on screen at once.
      assertEquals(rows.size(), list.getChildCount());
      for (int i = 0; i < rows.size(); i++) {
         assertEquals(rows.get(i), ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
      }
   }
}
