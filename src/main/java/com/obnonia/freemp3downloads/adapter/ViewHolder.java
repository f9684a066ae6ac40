/*
 * Plain holder for one track row's views. Its fields are package-private, so only classes in this
 * package can read them.
 */
package com.obnonia.freemp3downloads.adapter;

import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnonia.freemp3downloads.widget.RemoteImageView;

public class ViewHolder {

    RemoteImageView image;
    TextView songText;
    TextView albumText;
    TextView artistText;
    ImageButton download;
    RelativeLayout banner;
}
