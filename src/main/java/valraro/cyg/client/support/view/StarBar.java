/*
 * Draws a row of equally sized star buttons into a FrameLayout and can let a tap set the rating.
 * Call drawOn and withPhoto before draw, because draw builds the buttons later on the container's
 * message queue.
 */
package valraro.cyg.client.support.view;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;

public class StarBar {
    private int colorID;
    private int normalID;
    private FrameLayout container;
    /**
     * Holds the current rating. draw sets it to startednum, and each tap sets it to the tapped
     * star's index plus one.
     */
    public int starNum=0;
    public StarBar() {
    }

    public StarBar drawOn(FrameLayout container){
        this.container=container;
        return this;
    }
    public StarBar withPhoto (int colorID,int normalID){
        this.colorID=colorID;
        this.normalID=normalID;
        return this;
    }
    private int dp2px (Context context, int dp ){
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5
        // + 0.5 = 23.
        return (int) (dp * scale + 0.5f);
    }

    public StarBar draw(final int pixs,final int spaceW,final int num,final boolean isclick,int startednum){
        this.starNum=startednum;
        final Button[] buttons=new Button[num];
        final Context context = container.getContext();
        // The buttons are created only when this posted task runs, so the array is still empty
        // when draw returns.
        container.post(()->{
           for(int i=0;i<num;i++){
               final int width=dp2px(context,pixs);
               int height=dp2px(context,pixs);
               buttons[i]=new Button(context);
               // Adding the view first gives it default layout params, which the lines below read
               // and resize.
               container.addView(buttons[i]);
               if (isclick){
                   final int finalI = i;
                   buttons[i].setOnClickListener(view -> {
                       // Tapping star index 2 sets the rating to 3, colors stars 0 to 2 and sets
                       // the rest back to the plain image.
                       starNum=finalI +1;
                       for(int k=0;k<num;k++)
                           if(k<=finalI)
                                buttons[k].setBackgroundResource(colorID);
                            else
                                buttons[k].setBackgroundResource(normalID);
                   });
               }
               buttons[i].getLayoutParams().width= width;
               buttons[i].getLayoutParams().height= height;
               FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(buttons[i].getLayoutParams());
               int margin=dp2px(context,spaceW);
               // Each star sits one margin plus one width to the right of the one before. At 60 px
               // wide with a 10 px margin, star 2 starts at (10 + 60) * 2 + 10 = 150 px.
               layoutParams.setMargins((margin+width)*i+margin,0,0,0);
               buttons[i].setLayoutParams(layoutParams);
           }
           for(int k=0;k<num;k++)
               if(k<startednum)
                   buttons[k].setBackgroundResource(colorID);
               else
                   buttons[k].setBackgroundResource(normalID);

        });
        return this;
    }
}
