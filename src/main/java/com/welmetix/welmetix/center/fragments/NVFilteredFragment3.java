/*
 * Shows one filtered tab of notifications: the list passed under the "tabThree" key goes to
 * NotificationRV_CustomAdapter inside a RecyclerView, while a missing or empty list gets an
 * empty-state image and message instead. The Bundle constructor both reads the list and stores the
 * Bundle as arguments, so onCreate can recover the list after the system recreates the fragment
 * with the no-argument constructor. When a non-empty list is shown, onCreateView registers a
 * listener in a static field, and a later call to the static ShowEmptyNCCallback replaces the list
 * with a fresh view from setEmptyView.
 */
package com.welmetix.welmetix.center.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.center.NotificationRV_CustomAdapter;
import com.welmetix.welmetix.utilities.UIUtils;

import java.util.ArrayList;

public class NVFilteredFragment3 extends Fragment {

    /**
     * Raw list of notification items; it stays null when neither the constructor Bundle nor the
     * arguments hold a "tabThree" entry, and onCreateView then falls to the empty view.
     */
    ArrayList list;
    /**
     * Used when the system recreates the fragment; onCreate then reads the list from its arguments.
     */
    public NVFilteredFragment3() {

    }
    public NVFilteredFragment3(Bundle extras){
       // A null or empty Bundle leaves both the list and the arguments unset, so the fragment
       // renders its empty view.
       if(extras!=null && !extras.isEmpty()){
           this.list= (ArrayList) extras.getSerializable("tabThree");
           // Storing the Bundle as arguments lets onCreate restore the list when the fragment is
           // re-created through the no-argument constructor.
           setArguments(extras);
       }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A list already set by the Bundle constructor is kept; otherwise the arguments are read,
        // and a missing key leaves the list null.
        if (list == null && getArguments() != null) list = (ArrayList) getArguments().getSerializable("tabThree");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout mainLL=new LinearLayout(WelmeTixApiCore.getContext());
        LinearLayout.LayoutParams mainLLParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainLL.setLayoutParams(mainLLParam);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        // Both a null list and a zero-size list take the else branch, so an empty RecyclerView is
        // never displayed.
        if(list!=null && list.size()>0) {
            // RecyclerView
            final RecyclerView recyclerView = new RecyclerView(WelmeTixApiCore.getContext());
            RecyclerView.LayoutParams paramsRV = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            recyclerView.setLayoutParams(paramsRV);
            recyclerView.setId(R.id.nv_recycler_view);
            // The RecyclerView's own size is declared independent of adapter content changes, and
            // up to 20 off-screen item views are kept for reuse before being recycled.
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);


            mainLL.addView(recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(WelmeTixApiCore.getContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The adapter receives the hosting activity, this same list instance and the
            // RecyclerView itself.
            final NotificationRV_CustomAdapter adapter = new NotificationRV_CustomAdapter(getActivity(), list, recyclerView);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Remove icon and its background colour are resolved but not applied to the list
            int remove_id = getResources().getIdentifier("nv_center_removeIconName", "string", WelmeTixApiCore.getContext().getPackageName());
            int remove_icon = R.drawable.nv_delbtn;
            if (remove_id != 0) {
                String remove_icon_String = getResources().getString(remove_id);
                if (remove_icon_String != null && !remove_icon_String.isEmpty()) {
                    int icon = getResources().getIdentifier(remove_icon_String, "drawable", WelmeTixApiCore.getContext().getPackageName());
                    if (icon != 0) {
                        remove_icon = icon;
                    }
                }
            }

            int removeiconID = getResources().getIdentifier("nv_center_removeIconBg", "color", WelmeTixApiCore.getContext().getPackageName());
            int removecolor = 0;
            if (removeiconID != 0) {
                removecolor = getResources().getColor(removeiconID);

            }
            // The anonymous listener captures mainLL, so ShowEmptyNCCallback later empties this
            // particular container and adds a new empty view; registration happens only on this
            // non-empty path, so an empty tab never replaces an earlier listener.
            ShowEmptyNCListener( new ShowEmptyNCInterface() {
                @Override
                public void showEmptyView() {
                    mainLL.removeAllViews();
                    mainLL.addView(setEmptyView());
                }
            });
            // Scrolls to the first item, position 0, passing a new blank State object.
            recyclerView.getLayoutManager().smoothScrollToPosition(
                    recyclerView,
                    new RecyclerView.State(),
                    0);
        }else{
            View emptyView=setEmptyView();
            mainLL.addView(emptyView);
        }
        return mainLL;
    }
    public interface ShowEmptyNCInterface {
        void showEmptyView();
    }
    /**
     * One listener slot shared by every instance of this class, apart from the other tab classes'
     * slots; each non-empty onCreateView overwrites it, so only the most recent container is
     * reached.
     */
    static ShowEmptyNCInterface showEmptyNCInterface;

    /**
     * Static entry point for callers outside the fragment; it does nothing while no listener is
     * registered.
     */
    public static void ShowEmptyNCCallback() {
        if (showEmptyNCInterface != null) {
            showEmptyNCInterface.showEmptyView();
        }
    }
    /**
     * Builds a new view tree on each call: a full-size outer column around a centred column
     * holding a 0.5-weight spacer, an optional image, the message text and another 0.5-weight
     * spacer, the weights adding up to the weight sum of 1.
     */
    public View setEmptyView(){
        UIUtils uiUtils=new UIUtils(WelmeTixApiCore.getContext());
        LinearLayout pmainLL=new LinearLayout(WelmeTixApiCore.getContext());
        pmainLL.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams pmainLLP=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        pmainLL.setLayoutParams(pmainLLP);
        LinearLayout mainLL=new LinearLayout(WelmeTixApiCore.getContext());
        mainLL.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainlp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLL.setGravity(Gravity.CENTER);
        mainLL.setLayoutParams(mainlp);
        mainLL.setWeightSum(1);
        View view1=new View(WelmeTixApiCore.getContext());
        view1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0.5f));
        mainLL.addView(view1);
        // getIdentifier returns 0 when no integer resource of that name exists, so the image shows
        // by default; a value of 0 hides it, 1 shows it, and any other value, such as 3, keeps it
        // shown.
        int showImageresource_id = getResources().getIdentifier("nv_show_NC_emptyImage", "integer", WelmeTixApiCore.getContext().getPackageName());
        boolean result=true;
        if(showImageresource_id!=0)
        {
            int showresult = getResources().getInteger(showImageresource_id);
            if(showresult==0){
                result=false;
            }else if(showresult==1){
                result=true;
            }

        }


        if(result){
            ImageView blankImage=new ImageView(WelmeTixApiCore.getContext());
            // Height and width are read by resource name through UIUtils with 300 and 200 given as
            // defaults, and passed straight to LayoutParams, which take pixels.
            int height=uiUtils.getInteger("nv_emptyImageHeight",300);
            int width=uiUtils.getInteger("nv_emptyImageWidth",200);
            LinearLayout.LayoutParams blankimagelp=new LinearLayout.LayoutParams(width,height);
            blankimagelp.gravity=Gravity.CENTER;
            blankImage.setLayoutParams(blankimagelp);

            // The image is named indirectly: a string resource holds a drawable name, so a string
            // "bell" would resolve to a drawable called bell, and a name with no matching drawable
            // falls back to R.drawable.empty.
            int resource_id = getResources().getIdentifier("nv_emptyImage", "string", WelmeTixApiCore.getContext().getPackageName());
            int nomsgResource=R.drawable.empty;
            if(resource_id!=0){
                nomsgResource=getResources().getIdentifier(getString(resource_id), "drawable", WelmeTixApiCore.getContext().getPackageName());
                if(nomsgResource==0) {
                    blankImage.setImageResource(R.drawable.empty);
                }else{
                    blankImage.setImageResource(nomsgResource);
                }
            }else{
                // With no image-name resource, the bundled empty drawable is shown with a grey filter.
                blankImage.setImageResource(nomsgResource);
                blankImage.setColorFilter(Color.parseColor("#9C9C9C"));
            }
            // This tint, from the named colour resource or #9C9C9C as its default, is the filter
            // the image ends with on every branch, since it comes after the branch-specific one.
            blankImage.setColorFilter(uiUtils.getColor("nv_emptyImageTintColor","#9C9C9C"));
            mainLL.addView(blankImage);
        }
        final TextView noMsg=new TextView(WelmeTixApiCore.getContext());
        LinearLayout.LayoutParams noMsgP=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        noMsgP.gravity = Gravity.CENTER;
        noMsg.setLayoutParams(noMsgP);
        // Text, size, colour and style each come from a named resource through UIUtils with the
        // second argument as the default; setTextSize reads its number as scaled pixels, so a
        // returned 20 means 20sp.
        noMsg.setText(uiUtils.getString("no_notifications","No New Notifications!"));
        noMsg.setTextSize(uiUtils.getInteger("nv_noNotificationMsgFontSize",20));
        noMsg.setTextColor(uiUtils.getColor("nv_noNotificatioMsgColor","#9C9C9C"));
        // Padding is 10 raw pixels on each side, not scaled by screen density.
        noMsg.setPadding(10,10,10,10);
        noMsg.setTypeface(null,uiUtils.getTextStyle("nv_noNotificationTextStyle",Typeface.NORMAL));
        mainLL.addView(noMsg);
        View view=new View(WelmeTixApiCore.getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0.5f));
        mainLL.addView(view);
        // The centred column is wrapped in the full-size outer column, which the caller adds to
        // its container.
        pmainLL.addView(mainLL);
        return pmainLL;
    }


    /**
     * Replaces the shared static listener; ShowEmptyNCCallback reads this same slot for every
     * instance of this class.
     */
    public void ShowEmptyNCListener(ShowEmptyNCInterface listener) {
        showEmptyNCInterface = listener;
    }
}
