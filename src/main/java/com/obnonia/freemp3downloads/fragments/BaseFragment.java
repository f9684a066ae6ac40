/*
 * Loads native ads into banner slots of a fragment's layout, forwards taps on those slots to the
 * ad that fills them, and opens a genre fragment when one of four text items is tapped. A subclass
 * passes its inflated view to one of the three initStartUpBanners methods. Each method caches the
 * slot views in fields, registers this fragment as the click listener and requests ads
 * asynchronously. The load callback later fills the NativeAdDetails fields and draws into the
 * cached views, and onClick reads those same fields. A tap that arrives before the ads do
 * therefore sends nothing.
 */
package com.obnonia.freemp3downloads.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.SearchListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;

public class BaseFragment extends Fragment implements View.OnClickListener {


    /**
     * Title view of the second banner; it is written only when imgFreeApp2 is also present.
     */
    protected TextView txtFreeApp2;
    protected ImageView imgFreeApp2;
    /**
     * These stay null until an ad load callback assigns them, and each onClick branch checks for
     * null, so tapping an empty slot does nothing. A later load overwrites only the slots it
     * receives ads for.
     */
    protected NativeAdDetails nativeAdCenter = null;
    protected NativeAdDetails nativeAdLeft = null;
    protected NativeAdDetails nativeAdRight= null;
    protected NativeAdDetails nativeAd2 = null;

    /**
     * Cached by the init methods so the asynchronous callback can draw into them after the view is
     * built; findViewById leaves them null when the layout lacks the id.
     */
    protected ImageView imgFreeAppLeft = null;
    protected ImageView imgFreeAppRight = null;
    protected ImageView imgFreeAppCenter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * The tag is the runtime subclass's simple name, so a Downloaded instance logs under
     * "Downloaded".
     */
    public void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }
    // we need to be like get activity but for abstract activity


    protected SearchListener getBaseActivity() {
        // The cast throws ClassCastException if the hosting activity does not implement
        // SearchListener.
        return (SearchListener) getActivity();
    }


    @Override
    public void onClick(View v) {

        // This test stands apart from the else-if chain below, but view ids are distinct, so at
        // most one branch acts per click.
        if(v.getId() == R.id.banner2){
            if(nativeAd2 != null)
                nativeAd2.sendClick(getActivity());
        }
        if(v.getId() == R.id.bannerCenter){
            if(nativeAdCenter != null)
                nativeAdCenter.sendClick(getActivity());
        }
        else if(v.getId() == R.id.bannerLeft){
            if(nativeAdLeft != null)
                nativeAdLeft.sendClick(getActivity());

        }else if(v.getId() == R.id.bannerRight){
            if(nativeAdRight != null)
                nativeAdRight.sendClick(getActivity());

        }else if (v.getId()== R.id.item0 || v.getId()== R.id.item1 || v.getId()== R.id.item2 || v.getId()== R.id.item3){
            // Any exception here, such as a failed cast or a detached fragment whose activity is
            // null, is swallowed and the tap does nothing.
            try{
                String filter = ((TextView)v).getText().toString();
            GenreCurrent genreCurrent = GenreCurrent.createInstance(filter);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            // Appending the current time gives each back-stack entry its own name. Because the
            // fragment is added rather than replaced into fragmentGenres, Back removes it and
            // shows what was underneath.
            transaction.addToBackStack("GenreCurrent" + System.currentTimeMillis());
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.add(R.id.fragmentGenres, genreCurrent).commit();
            }catch (Exception e){

            }

        }

    }

    /**
     * Variant for layouts with all four slots (left, center, right and banner2); it requests four
     * ads.
     */
    protected void initStartUpBannersGenres(View view){
        imgFreeAppLeft = (ImageView)view. findViewById(R.id.imgFreeAppLeft);
        imgFreeAppRight = (ImageView)view.findViewById(R.id.imgFreeAppRight);
        imgFreeAppCenter = (ImageView)view.findViewById(R.id.imgFreeAppCenter);

        imgFreeApp2 = (ImageView)view.findViewById(R.id.imgFreeApp2);
        txtFreeApp2 = (TextView)view.findViewById(R.id.txtFreeApp2);
        RelativeLayout banner1App = (RelativeLayout)view.findViewById(R.id.banner2);
        LinearLayout banner1AppCenter = (LinearLayout)view.findViewById(R.id.bannerCenter);
        LinearLayout banner1AppLeft = (LinearLayout)view.findViewById(R.id.bannerLeft);
        LinearLayout banner1AppRight = (LinearLayout)view.findViewById(R.id.bannerRight);

        // Each null check lets layouts that omit a slot reuse this method without a
        // NullPointerException.
        if(banner1App!=null){
            banner1App.setOnClickListener(this);
        }

        if(banner1AppCenter!=null){
            banner1AppCenter.setOnClickListener(this);
        }

        if(banner1AppLeft!=null){
            banner1AppLeft.setOnClickListener(this);
        }

        if(banner1AppRight!=null){
            banner1AppRight.setOnClickListener(this);
        }

        // The instance is final so the anonymous listener can read its ad list once loading
        // completes.
        final StartAppNativeAd startAppNativeAd = new StartAppNativeAd(getActivity());

        // Automatic bitmap download is requested so that getImageBitmap can be used directly
        // inside onReceiveAd.
        startAppNativeAd.loadAd(new NativeAdPreferences()
                        .setAdsNumber(4)
                        .setAutoBitmapDownload(true)
                        .setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE340X340),
                new AdEventListener() {

                    @Override
                    public void onReceiveAd(Ad arg0) {
                        ArrayList<NativeAdDetails> nativeAdsList = startAppNativeAd.getNativeAds();
                        // The list index decides the slot: 0 goes to left, 1 to center, 2 to right
                        // and 3 to banner2. For example, two returned ads fill left and center,
                        // while right and nativeAd2 keep their previous values, which are null on
                        // a first load.
                        if(nativeAdsList.size()>0){
                            nativeAdLeft = nativeAdsList.get(0);
                        }  if(nativeAdsList.size()>1){
                            nativeAdCenter = nativeAdsList.get(1);
                        }  if(nativeAdsList.size()>2){
                            nativeAdRight = nativeAdsList.get(2);
                        }  if(nativeAdsList.size()>3){
                            nativeAd2 = nativeAdsList.get(3);

                        }


                        // The impression is reported even if the matching image view is missing
                        // from the layout. The view is enabled only when an ad image is shown.
                        if(nativeAdLeft != null){
                            nativeAdLeft.sendImpression(getActivity());
                            if(imgFreeAppLeft != null){
                                imgFreeAppLeft.setEnabled(true);
                                imgFreeAppLeft.setImageBitmap(nativeAdLeft.getImageBitmap());
                            }
                        }
                        if(nativeAdRight != null){
                            nativeAdRight.sendImpression(getActivity());
                            if(imgFreeAppRight != null){
                                imgFreeAppRight.setEnabled(true);
                                imgFreeAppRight.setImageBitmap(nativeAdRight.getImageBitmap());
                            }
                        }
                        if(nativeAdCenter != null){
                            nativeAdCenter.sendImpression(getActivity());
                            if(imgFreeAppCenter != null){
                                imgFreeAppCenter.setEnabled(true);
                                imgFreeAppCenter.setImageBitmap(nativeAdCenter.getImageBitmap());
                            }
                        }

                        // The banner2 impression is reported only when the title view exists. The
                        // image and title are set only when the image view exists too.
                        if(nativeAd2 != null && txtFreeApp2 != null){
                            nativeAd2.sendImpression(getActivity());

                            if(imgFreeApp2 != null){
                                imgFreeApp2.setEnabled(true);
                                imgFreeApp2.setImageBitmap(nativeAd2.getImageBitmap());
                                // Html.fromHtml renders any markup in the ad title instead of
                                // showing raw tags.
                                txtFreeApp2.setText(Html.fromHtml(nativeAd2.getTitle()));
                            }

                        }


                    }

                    // On failure nothing is assigned, so the fields and views keep whatever they
                    // held before.
                    @Override
                    public void onFailedToReceiveAd(Ad arg0) {
                        //failed to recieve ads
                    }
                });



    }

    /**
     * Same view wiring and slot mapping as initStartUpBannersGenres, but it asks the ad library
     * for three ads instead of four.
     */
    protected void initStartUpBannersDownload(View view){
        imgFreeAppLeft = (ImageView)view. findViewById(R.id.imgFreeAppLeft);
        imgFreeAppRight = (ImageView)view.findViewById(R.id.imgFreeAppRight);
        imgFreeAppCenter = (ImageView)view.findViewById(R.id.imgFreeAppCenter);

        imgFreeApp2 = (ImageView)view.findViewById(R.id.imgFreeApp2);
        txtFreeApp2 = (TextView)view.findViewById(R.id.txtFreeApp2);
        RelativeLayout banner1App = (RelativeLayout)view.findViewById(R.id.banner2);
        LinearLayout banner1AppCenter = (LinearLayout)view.findViewById(R.id.bannerCenter);
        LinearLayout banner1AppLeft = (LinearLayout)view.findViewById(R.id.bannerLeft);
        LinearLayout banner1AppRight = (LinearLayout)view.findViewById(R.id.bannerRight);

        if(banner1App!=null){
            banner1App.setOnClickListener(this);
        }
        if(banner1AppCenter!=null){
            banner1AppCenter.setOnClickListener(this);
        }
        if(banner1AppLeft!=null){
            banner1AppLeft.setOnClickListener(this);
        }
        if(banner1AppRight!=null){
            banner1AppRight.setOnClickListener(this);
        }

        final StartAppNativeAd startAppNativeAd = new StartAppNativeAd(getActivity());

        startAppNativeAd.loadAd(new NativeAdPreferences()
                        .setAdsNumber(3)
                        .setAutoBitmapDownload(true)
                        .setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE340X340),
                new AdEventListener() {

                    @Override
                    public void onReceiveAd(Ad arg0) {
                        ArrayList<NativeAdDetails> nativeAdsList = startAppNativeAd.getNativeAds();
                        if(nativeAdsList.size()>0){
                            nativeAdLeft = nativeAdsList.get(0);
                        }  if(nativeAdsList.size()>1){
                            nativeAdCenter = nativeAdsList.get(1);
                        }  if(nativeAdsList.size()>2){
                            nativeAdRight = nativeAdsList.get(2);
                        }  if(nativeAdsList.size()>3){
                            nativeAd2 = nativeAdsList.get(3);

                        }


                        if(nativeAdLeft != null){
                            nativeAdLeft.sendImpression(getActivity());
                            if(imgFreeAppLeft != null){
                                imgFreeAppLeft.setEnabled(true);
                                imgFreeAppLeft.setImageBitmap(nativeAdLeft.getImageBitmap());
                            }
                        }
                        if(nativeAdRight != null){
                            nativeAdRight.sendImpression(getActivity());
                            if(imgFreeAppRight != null){
                                imgFreeAppRight.setEnabled(true);
                                imgFreeAppRight.setImageBitmap(nativeAdRight.getImageBitmap());
                            }
                        }
                        if(nativeAdCenter != null){
                            nativeAdCenter.sendImpression(getActivity());
                            if(imgFreeAppCenter != null){
                                imgFreeAppCenter.setEnabled(true);
                                imgFreeAppCenter.setImageBitmap(nativeAdCenter.getImageBitmap());
                            }
                        }

                        if(nativeAd2 != null && txtFreeApp2 != null){
                            nativeAd2.sendImpression(getActivity());

                            if(imgFreeApp2 != null){
                                imgFreeApp2.setEnabled(true);
                                imgFreeApp2.setImageBitmap(nativeAd2.getImageBitmap());
                                txtFreeApp2.setText(Html.fromHtml(nativeAd2.getTitle()));
                            }

                        }

                    }

                    @Override
                    public void onFailedToReceiveAd(Ad arg0) {
                        //failed to recieve ads
                    }
                });



    }


    /**
     * Single-slot variant: it wires only banner2 and requests one ad, whose index 0 goes to
     * nativeAd2.
     */
    protected void initStartUpBannersPlaylist(View view){
        imgFreeApp2 = (ImageView)view.findViewById(R.id.imgFreeApp2);
        txtFreeApp2 = (TextView)view.findViewById(R.id.txtFreeApp2);
        RelativeLayout banner1App = (RelativeLayout)view.findViewById(R.id.banner2);

        if(banner1App!=null){
            banner1App.setOnClickListener(this);
        }

        final StartAppNativeAd startAppNativeAd = new StartAppNativeAd(getActivity());

        startAppNativeAd.loadAd(new NativeAdPreferences()
                        .setAdsNumber(1)
                        .setAutoBitmapDownload(true)
                        .setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE340X340),
                new AdEventListener() {

                    @Override
                    public void onReceiveAd(Ad arg0) {
                        ArrayList<NativeAdDetails> nativeAdsList = startAppNativeAd.getNativeAds();
                       // An empty list leaves nativeAd2 unchanged, so the null check below may
                       // still see an ad from an earlier load.
                       if(nativeAdsList.size()>0){
                           nativeAd2 = nativeAdsList.get(0);
                    }


                        if(nativeAd2 != null && txtFreeApp2 != null){
                            nativeAd2.sendImpression(getActivity());

                            if(imgFreeApp2 != null){
                                imgFreeApp2.setEnabled(true);
                                imgFreeApp2.setImageBitmap(nativeAd2.getImageBitmap());
                                txtFreeApp2.setText(Html.fromHtml(nativeAd2.getTitle()));
                            }

                        }

                    }

                    @Override
                    public void onFailedToReceiveAd(Ad arg0) {
                        //failed to recieve ads
                    }
                });



    }


}
