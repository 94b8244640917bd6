package com.mi.vtalk.business.adapter;

import com.mi.vtalk.business.activity.ImageViewAndDownloadActivity;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.data.ImageViewData;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.utils.ImageViewMemCacheKeyComputerFactory;

import java.util.ArrayList;
import java.util.List;

public class ListImageViewDataApapter extends ImageViewAndDownloadActivity.ImageViewDataAdapter
{
    private ArrayList<ImageViewData> mAryData;
    private int                       defaultSelection;

    public ListImageViewDataApapter(List<ChatMessage> chats, int curSelection)
    {
        this.defaultSelection = curSelection;
        mAryData = new ArrayList<ImageViewData>();
        for (ChatMessage chatMessage : chats)
        {
            List<Attachment> atts = chatMessage.getContents();
            for (Attachment attr : atts)
            {
                ImageViewData data = new ImageViewData(attr);
                data.setMsgId(chatMessage.getMsgId());
                data.setChatMessage(chatMessage);
                mAryData.add(data);
            }

        }

    }

    @Override
    public int getCount()
    {
        return mAryData.size();
    }

    @Override
    public ImageViewData getData(int position)
    {
        return mAryData.get(position);
    }

    @Override
    public String getThumbnailMemCacheKey(ImageViewData data)
    {
        return ImageViewMemCacheKeyComputerFactory
                .getComputer(ImageViewMemCacheKeyComputerFactory.TYPE_COMPOSE).computeMemCachKey(data);
    }

    @Override
    public int getDefaultSelection()
    {
        return defaultSelection;
    }
}
