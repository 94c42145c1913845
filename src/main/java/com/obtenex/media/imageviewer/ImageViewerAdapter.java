/*
 * Pages through a list of image entries in a ViewPager, inflating one zoomable page view per
 * entry. The page at the default position gets its full image through the listener callback, while
 * other pages show a thumbnail from the app folder only when one exists there. Tapping any image
 * toggles the toolbar. Because getItemPosition always answers POSITION_NONE, the
 * notifyDataSetChanged call in removeItem makes the pager rebuild every page, so a removed entry
 * vanishes and the later pages shift down.
 */
package com.obtenex.media.imageviewer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.obtenex.R;
import com.obtenex.media.MediaHelper;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ImageViewerAdapter extends PagerAdapter {
    private ImageViewerInterface listener;
    private AnimatedLinearLayout toolbar;
    private Picasso picasso;
    private ArrayList<ImageData> imageExtras=null;
    private int defaultPosition;

    public ImageViewerAdapter(ImageViewerInterface listener, AnimatedLinearLayout toolbar, Picasso picasso,
                              ArrayList<ImageData> imageExtras,int defaultPosition) {
        this.listener = listener;
        this.toolbar = toolbar;
        this.picasso = picasso;
        this.imageExtras=imageExtras;
        this.defaultPosition=defaultPosition;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages instead of a failure.
        return (imageExtras!=null? imageExtras.size():0);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate all pages on each data change, so
        // stale views never keep an old index.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = View.inflate(container.getContext(), R.layout.image_viewer_item,null);
        TouchImageView imageView=view.findViewById(R.id.image_holder);

        container.addView(view);

        //@feature List Loading
        String imagePath=imageExtras.get(position).getFilePath();

        if(position!=defaultPosition)
        {
             //@feature Load only if the thumbnail exists on the default Folder
            String fileName=imagePath.split("/")[imagePath.split("/").length-1];

            String thumbPathFileName= AppFolders.getInstance().ACC_FOLDER+fileName + MediaHelper.THUMB_SUFFIX;
            // Without a thumbnail file nothing is loaded into this page.
            if( Utilities.fileExists(thumbPathFileName))
            {
            //@feature Load lower texture
                picasso.load((new File(thumbPathFileName)))
                        .placeholder(R.drawable.no_image_inv)
                        .into(imageView);

           }
        }
        else
        {
            //@feature Load the full image to the default position
            imageView.setImageResource(R.drawable.rect);

            listener.setImageFullScreen(imagePath,imageView);
        }



        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                toolbar.toggleVisibility();
            }
        });

        view.setTag(position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the root view returned by instantiateItem.
        container.removeView((LinearLayout)object);
    }

    public void removeItem(int imagePosition){
        // Indexes at or past the list size are ignored and the pager is left unchanged.
        if (imageExtras.size()>imagePosition){
            imageExtras.remove(imagePosition);
            notifyDataSetChanged();
        }
    }

}
