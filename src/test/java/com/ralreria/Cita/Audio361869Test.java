package com.ralreria.Cita;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio361869Test {

   @Test
   public void opensWithItsTitleAndItsTracksInOrder() {
      Host host = new Host(RuntimeEnvironment.getApplication());
      Audio361869 screen = host.launch(Audio361869.class).get();

      assertEquals("Audio 361869", screen.getSupportActionBar().getTitle().toString());
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 800);
      String[] titles = screen.getResources().getStringArray(R.array.Audio361869_track_titles);
      assertEquals(titles.length, list.getChildCount());
      for (int i = 0; i < titles.length; i++) {
         assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
      }
   }
}
