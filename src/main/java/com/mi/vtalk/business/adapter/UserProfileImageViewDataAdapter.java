package com.mi.vtalk.business.adapter;

import com.mi.vtalk.business.activity.ImageViewAndDownloadActivity;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.data.ImageViewData;

import java.util.ArrayList;

public class UserProfileImageViewDataAdapter extends ImageViewAndDownloadActivity.ImageViewDataAdapter
{

    private int mCurrentSelection;
    private ArrayList<ImageViewData> mDataList = new ArrayList<ImageViewData>();

    public UserProfileImageViewDataAdapter(String iconUrl)
    {
        Attachment att = new Attachment();
        att.url = iconUrl;
        att.mimeType = "image/JPG";

        ImageViewData data = new ImageViewData(att);

        mDataList.add(data);
    }

    @Override
    public int getCount()
    {
        return mDataList.size();
    }

    @Override
    public ImageViewData getData(int position)
    {
        if (position >= 0 && position < mDataList.size())
        {
            return mDataList.get(position);
        }
        else
        {
            return null;
        }
    }

    @Override
    public int getDefaultSelection()
    {
        return mCurrentSelection;
    }

}
