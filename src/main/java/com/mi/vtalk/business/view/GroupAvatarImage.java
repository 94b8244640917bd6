/*
 * Builds a group's avatar as one square bitmap, drawing up to four members' round avatars in a
 * layout chosen by how many members the member table holds. The result is written to both the disk
 * and memory caches under one key. That key is made from the group id and the URL hashes of up to
 * four member avatars, so a changed member or avatar leads to a different key. getBitmap reuses a
 * disk-cached composite when one exists and otherwise redraws it; loadInUiThread and preLoadCheck
 * only read the caches. processImageView shows the result and notifies the optional listener.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.AvatarBmpCache;
import com.mi.vtalk.business.cache.AvatarDataCache;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.ImageLoader;
import com.mi.vtalk.business.utils.ImageUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupAvatarImage extends BaseImage {
    /**
     * Returned unchanged by getLoadingBitmap; it stays null unless a caller assigns it.
     */
    public Bitmap loadingBitmap;
    public BitmapFilter filter = null;
    /**
     * Invoked by processImageView after the bitmap is set, so it fires for cache hits in
     * loadInUiThread as well as for finished loads.
     */
    private HttpImage.DownloadCompletedListener listener;

    protected Group mGroup = null;
    /**
     * Users whose avatars go into the composite, filled by getBitmap. It is a field and is not
     * cleared there, so entries from an earlier call on the same instance count toward its cap of
     * four.
     */
    protected ArrayList<User> mGM2Users = new ArrayList<User>();

    public GroupAvatarImage(Group group) {
        mGroup = group;
    }

    public void setDownloadCompletedListener(HttpImage.DownloadCompletedListener l) {
        this.listener = l;
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache imageCache) {
        // The composite is drawn locally from member avatars, so the network path just builds it
        // the same way.
        return getBitmap(imageCache);
    }

    @Override
    public String getMemCacheKey() {
        // Memory and disk use the same key, so a bitmap stored under one is found under the other.
        return getCacheKey();
    }

    @Override
    public String getDiskCacheKey() {
        return getCacheKey();
    }

    /**
     * Sorts a copy of the member ids so that member order does not change the key, then skips the
     * current user and members without an avatar URL. For example, group 100 with members [9, 3,
     * 5] where the current user is 3 sorts to [3, 5, 9] and gives "100_h5_h9" followed by hMine.
     * Here h5 and h9 are the URL hashes, and hMine is appended because fewer than four were found.
     */
    private String getCacheKey() {
        if (mGroup.getGroupMemberVuidList() != null) {
            List<Long> groupMembers = new ArrayList<Long>(mGroup.getGroupMemberVuidList());
            Collections.sort(groupMembers);

            // 群缓存key不去掉自已
            StringBuffer keyBuffer = new StringBuffer(String.valueOf(mGroup.getVoipID()));
            int size = 0;
            for (long vuid : groupMembers) {
                if (vuid == VTAccountManager.getInstance().getVoipIdAsLong()) {
                    continue;
                } else {
                    String avatarUrl = AvatarDataCache.getInstance().getAvatarUrlByVoipId(vuid);
                    if (TextUtils.isEmpty(avatarUrl)) {
                        continue;
                    }
                    keyBuffer.append("_").append(AvatarDataCache.getInstance().getUrlMd5(avatarUrl));
                    // Stops at four hashes, matching the four slots of the largest layout.
                    if (++size >= 4) {
                        break;
                    }
                }
            }

            if (size < 4) {
                // The current user's hash is appended directly, with no "_" before it, and only
                // when fewer than four other members have avatars.
                keyBuffer.append(AvatarDataCache.getInstance().getUrlMd5(VTAccountManager.getInstance().getAvatarUrl()));
            }
            return keyBuffer.toString();
        } else {
            // A group without a member id list gets the empty key.
            return "";
        }
    }

    @Override
    public Bitmap getLoadingBitmap() {
        return this.loadingBitmap;
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap bm) {
        // FIT_XY stretches the square composite to fill the view whatever its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bm);
        if (listener != null) {
            listener.onComplete(imageView, bm);
        }
    }

    /**
     * return true if successfully
     * @param cache
     * @param iv
     * @return boolean
     */
    public boolean loadInUiThread(ImageCache cache, ImageView iv) {
        // Looks in memory first and then decodes the disk file, without drawing anything. A bitmap
        // found only on disk is promoted to the memory cache.
        Bitmap bmp = cache.getBitmapFromMemCache(this.getMemCacheKey());
        if (bmp == null) {
            String filePath = cache.getDiskLruCache().getCacheFilePath(this.getDiskCacheKey());
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    bmp = ImageLoader.getBitmap(filePath, 102400);
                }
            }
            // Bitmaps of 4096 pixels or more on a side are neither cached in memory nor shown.
            if (bmp != null && bmp.getWidth() < 4096
                    && bmp.getHeight() < 4096) {
                cache.addBitmapToMemCache(this.getMemCacheKey(), bmp);
            }
        }
        if (bmp != null && bmp.getWidth() < 4096
                && bmp.getHeight() < 4096) {
            iv.setImageBitmap(bmp);
            processImageView(iv, bmp);
        }
        // Reports only whether a bitmap was decoded, so an oversized one yields true even though
        // the view is left unchanged.
        return (bmp != null);
    }

    @Override
    public boolean preLoadCheck(ImageCache cache, ImageView iv) {
        // When the flag inherited from the base class is off, this returns false without touching
        // either cache.
        return doLoadInUiThread ? loadInUiThread(cache, iv) : false;
    }

    @Override
    public Uri getImageUri() {
        return null;
    }

    @Override
    public int getAsyncLoadLevel() {
        return 0;
    }

    @Override
    public boolean needGetFromHttp() {
        return super.needGetFromHttp();
    }

    @Override
    public Bitmap getBitmap(ImageCache imageCache) {

        // The returned code must be handed to VoipLog.pe before returning; the early disk-hit
        // return below skips that call.
        int code = VoipLog.ps("GroupAvatarImage getBitmap");

        VoipLog.v("GroupAvatarImage getBitmap, key=" + getDiskCacheKey() + ", groupName="
                + mGroup.getName());

        String filePath = null;
        // The disk path is looked up only when a cache with a disk layer was passed.
        if (imageCache != null && imageCache.getDiskLruCache() != null) {
            filePath = imageCache.getDiskLruCache().getCacheFilePath(this.getDiskCacheKey());
        }

        Bitmap targetBmp;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                // A decodable disk copy is promoted to memory and returned at once, so no member
                // avatars are fetched or drawn.
                targetBmp = ImageLoader.getBitmap(filePath, 40000);
                if (targetBmp != null) {
                    imageCache.addBitmapToMemCache(this.getMemCacheKey(), targetBmp);
                    return targetBmp;
                }
            }
        }

        List<GroupMember> memberList = GroupMemberDao.getInstance().getGroupMembersFromGroup(
                mGroup.getVoipID());
        // 先排序
        Collections.sort(memberList, new Comparator<GroupMember>() {
            @Override
            public int compare(GroupMember groupMember, GroupMember groupMember2) {
                return Long.valueOf(groupMember.getVoipID()).compareTo(groupMember2.getVoipID());
            }
        });

        if (memberList != null) {
            int memberCount = memberList.size();
            // Takes the first four members other than the current user, in id order.
            for (int i = 0; i < memberCount; i++) {
                // 去掉自己
                if (mGM2Users.size() < 4
                        && memberList.get(i).getVoipID() != VTAccountManager.getInstance()
                                .getVoipIdAsLong()) {

                    // Prefers the fuller cached User record and falls back to the member row
                    // itself, which the list accepts as a User.
                    User r = UserCache.getInstance().getUserByVoipIdOnlyInCache(
                            memberList.get(i).getVoipID());
                    if (r != null) {
                        mGM2Users.add(r);
                    } else {
                        mGM2Users.add(memberList.get(i));
                    }
                }
            }
        }

        // 群头像如果少于4个，把我自己的也拼进去
        if (mGM2Users.size() < 4) {
            // 使用自己的用户信息创建用户
            User user = VTAccountManager.getInstance().getMyInfoAsUser();

            // The current user's own info is appended last, so it fills the final slot when the
            // group has fewer than four other members.
            mGM2Users.add(user);
        }
        Context context = GlobalData.app();

        // 计算群头像的尺寸
        int width = context.getResources().getDimensionPixelSize(2131361989);

        // 圆圈的宽度
        int strokeWidth = DisplayUtils.dip2px(0.333f);
        AvatarBmpCache abc = new AvatarBmpCache();

        int iconCount = 0;

        // 圆圈的颜色
        int cirleColor = context.getResources().getColor(2131427463);

        // The layout depends on the number of member rows, which includes the current user, not on
        // mGM2Users. Four or more rows give a 2x2 grid, three a triangle, two a diagonal pair, one
        // a single avatar, and none a placeholder with the user's own avatar.
        if (memberList.size() >= 4) {

            // 小头像的尺寸
            int subAvaSize = context.getResources().getDimensionPixelSize(2131361992);

            // 中间空间的宽度
            int unitGap = DisplayUtils.dip2px(1.5f);

            // 偏移量
            int widthGap = width - unitGap * 2 - subAvaSize;

            targetBmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(targetBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            {
                // 绘制四个小头像

                Rect rc;
                Rect rcSub;

                int i = 0;

                Bitmap icon = null;

                // Slots are filled clockwise: top-left, top-right, bottom-right, bottom-left. The
                // index i follows iconCount, so slots past the end of mGM2Users get the default
                // avatar.
                for (iconCount = 0; iconCount < 4; iconCount++) {

                    if (i < mGM2Users.size()) {
                        UserAvatarImage uai = new UserAvatarImage(mGM2Users.get(i));
                        uai.filter = new RoundAvatarFilter();
                        icon = uai.getBitmap(imageCache);
                    } else {
                        icon = abc.getDefaultBoyBmp(true);
                        // If no default bitmap is available, the remaining slots are left empty
                        // and the loop ends.
                        if (icon == null)
                            break;
                    }
                    if (icon == null) {
                        icon = abc.getDefaultBoyBmp(true);
                    }
                    if (icon != null) {
                        // Every icon is scaled into a subAvaSize circle with a thin coloured ring
                        // before it is placed.
                        icon = ImageUtils.circleBitmap(icon, subAvaSize, strokeWidth, cirleColor);
                    }

                    rc = new Rect(unitGap, unitGap, subAvaSize + unitGap, subAvaSize + unitGap);
                    if (iconCount == 1) {
                        rc = new Rect((unitGap + widthGap), unitGap, (unitGap + widthGap + subAvaSize), subAvaSize + unitGap);

                    } else if (iconCount == 2) {

                        rc = new Rect((unitGap + widthGap), (unitGap + widthGap), (unitGap + widthGap + subAvaSize), (unitGap + widthGap + subAvaSize));

                    } else if (iconCount == 3) {

                        rc = new Rect(unitGap, unitGap + widthGap, subAvaSize + unitGap, unitGap + widthGap + subAvaSize);
                    }

                    // The whole icon is scaled into the slot rectangle, whatever its own size.
                    rcSub = new Rect(0, 0, icon.getWidth(), icon.getHeight());
                    canvas.drawBitmap(icon, rcSub, rc, null);

                    i++;
                }

                // 重新绘制第一个头像的重叠部分，使其压在第四个上面
                i = 0;

                icon = null;

                // The first avatar is fetched again so that its strip overlapping the bottom-left
                // slot can be drawn on top, giving each circle the same overlap with the next.
                if (i < mGM2Users.size()) {
                    UserAvatarImage uai = new UserAvatarImage(mGM2Users.get(i));
                    uai.filter = new RoundAvatarFilter();
                    icon = uai.getBitmap(imageCache);
                }
                if (icon == null) {
                    icon = abc.getDefaultBoyBmp(true);
                }
                if (icon != null) {
                    icon = ImageUtils.circleBitmap(icon, subAvaSize, strokeWidth, cirleColor);
                }
                rc = new Rect(unitGap, unitGap + widthGap, subAvaSize + unitGap, subAvaSize + unitGap);
                // Using the example above, the destination covers rows 41 to 59 of the left
                // column. The source starts at h*38/56 of the icon's height h, the same fraction,
                // so the icon's bottom 18/56 is redrawn over the fourth avatar.
                rcSub = new Rect(0, icon.getHeight() * widthGap / subAvaSize, icon.getWidth(), icon.getHeight());
                canvas.drawBitmap(icon, rcSub, rc, null);
            }

        } else if (memberList.size() == 3) {

            // 小头像的尺寸
            int subAvaSize = context.getResources().getDimensionPixelSize(2131361994);

            // 距离顶部的距离
            int topGap = DisplayUtils.dip2px(2.5f);

            // 距离边框的距离
            int leftGap = DisplayUtils.dip2px(1.5f);

            // Triangle layout: one avatar centred at the top and two along the bottom edge, inset
            // by leftGap from the sides and topGap from the bottom.
            targetBmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(targetBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            {
                // 绘制三个小头像

                Rect rc;
                Rect rcSub;

                int i = 0;

                Bitmap tempBmp = null;
                Bitmap tempFirstBmp = null;

                for (iconCount = 0; iconCount < 3; iconCount++) {

                    if (i < mGM2Users.size()) {
                        UserAvatarImage uai = new UserAvatarImage(mGM2Users.get(i));
                        uai.filter = new RoundAvatarFilter();
                        tempBmp = uai.getBitmap(imageCache);

                    } else {
                        tempBmp = abc.getDefaultBoyBmp(true);

                        if (tempBmp == null)
                            break;
                    }
                    if (tempBmp == null) {
                        tempBmp = abc.getDefaultBoyBmp(true);
                    }
                    if (tempBmp != null) {
                        tempBmp = ImageUtils.circleBitmap(tempBmp, subAvaSize, strokeWidth, cirleColor);
                    }

                    if (iconCount == 0) {
                        // The first circled bitmap is kept so that the overlap can be redrawn
                        // later without fetching it again.
                        tempFirstBmp = tempBmp;
                    }

                    // With width 100, subAvaSize 50 and topGap 3, the top slot spans x 25 to 75
                    // and y 3 to 53.
                    rc = new Rect((width - subAvaSize) / 2, topGap, (width + subAvaSize) / 2, subAvaSize + topGap);
                    if (iconCount == 1) {
                        rc = new Rect(width - subAvaSize - leftGap, width - subAvaSize - topGap, width - leftGap, width - topGap);

                    } else if (iconCount == 2) {

                        rc = new Rect(leftGap, width - subAvaSize - topGap, subAvaSize + leftGap, width - topGap);
                    }

                    rcSub = new Rect(0, 0, tempBmp.getWidth(), tempBmp.getHeight());
                    canvas.drawBitmap(tempBmp, rcSub, rc, null);

                    i++;
                }

                // 重新绘制第一个头像的左下部分，使其压在第三个上面
                tempBmp = tempFirstBmp;

                // Redraws the lower-left quarter of the top avatar over the bottom-left one, which
                // was drawn last. In the example, source rows h/2 to h of the left half go to x 25
                // to 50 and y 28 to 53.
                rc = new Rect((width - subAvaSize) / 2, subAvaSize / 2 + topGap, width / 2, subAvaSize + topGap);
                rcSub = new Rect(0, tempBmp.getHeight() / 2, tempBmp.getWidth() / 2, tempBmp.getHeight());
                canvas.drawBitmap(tempBmp, rcSub, rc, null);

            }
        } else if (memberList.size() == 2) {

            // 小头像的尺寸
            int subAvaSize = context.getResources().getDimensionPixelSize(2131361995);

            // 中间空间的宽度
            int unitGap = DisplayUtils.dip2px(1.67f);

            // 偏移量
            int widthGap = width - unitGap * 2 - subAvaSize;

            targetBmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(targetBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            {
                // 绘制2个小头像

                Rect rc;
                Rect rcSub;

                // Walks mGM2Users backwards. With one other member plus the current user, the user
                // is drawn top-left first and the other member bottom-right on top of it.
                int i = mGM2Users.size() - 1;

                Bitmap tempBmp = null;

                for (iconCount = 0; iconCount < 2; iconCount++) {

                    if (i < mGM2Users.size()) {
                        UserAvatarImage uai = new UserAvatarImage(mGM2Users.get(i));
                        uai.filter = new RoundAvatarFilter();
                        tempBmp = uai.getBitmap(imageCache);

                    } else {
                        tempBmp = abc.getDefaultBoyBmp(true);

                        if (tempBmp == null)
                            break;
                    }

                    if (tempBmp != null) {
                        // Circling happens before the null check, so a default avatar used here is
                        // drawn without the ring.
                        tempBmp = ImageUtils.circleBitmap(tempBmp, subAvaSize, strokeWidth, cirleColor);
                    }
                    if (tempBmp == null) {
                        tempBmp = abc.getDefaultBoyBmp(true);
                    }

                    // The second rectangle ends unitGap from the right and bottom edges, the
                    // mirror of the first.
                    rc = new Rect(unitGap, unitGap, subAvaSize + unitGap, subAvaSize + unitGap);
                    if (iconCount == 1) {
                        rc = new Rect(unitGap + widthGap, unitGap + widthGap, unitGap
                                + widthGap + subAvaSize, unitGap + widthGap + subAvaSize);
                    }

                    rcSub = new Rect(0, 0, tempBmp.getWidth(), tempBmp.getHeight());
                    canvas.drawBitmap(tempBmp, rcSub, rc, null);

                    i--;
                }
            }
        } else if (memberList.size() == 1) {

            // 小头像的尺寸
            int subAvaSize = context.getResources().getDimensionPixelSize(2131361993);

            // A single avatar is drawn at the top-left, sized subAvaSize.
            targetBmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(targetBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            {
                // 绘制1个小头像

                Rect rc;
                Rect rcSub;

                Bitmap tempBmp = null;

                UserAvatarImage uai = new UserAvatarImage(mGM2Users.get(0));
                uai.filter = new RoundAvatarFilter();
                tempBmp = uai.getBitmap(imageCache);

                if (tempBmp != null) {
                    // This overload takes no ring colour and is passed zero.
                    tempBmp = ImageUtils.circleBitmap(tempBmp, subAvaSize, 0);
                }
                if (tempBmp == null) {
                    tempBmp = abc.getDefaultBoyBmp(true);
                }

                rc = new Rect(0, 0, subAvaSize, subAvaSize);

                rcSub = new Rect(0, 0, tempBmp.getWidth(), tempBmp.getHeight());
                canvas.drawBitmap(tempBmp, rcSub, rc, null);
            }
        } else {

            // 小头像的尺寸
            int subAvaSize = context.getResources().getDimensionPixelSize(2131361995);

            // 中间空间的宽度
            int unitGap = DisplayUtils.dip2px(3.67f);

            // 偏移量
            int widthGap = width - unitGap * 2 - subAvaSize;

            // No member rows: a drawable resource fills the bottom-right corner, then the first
            // entry of mGM2Users, which here is the current user, is drawn over it.
            targetBmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(targetBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            {
                // 绘制2个头像
                Rect rc;
                Rect rcSub;

                Bitmap icon = null;

                for (iconCount = 0; iconCount < 2; iconCount++) {

                    if (iconCount == 1) {
                        if (mGM2Users.size() > 0) {
                            UserAvatarImage uai = new UserAvatarImage(
                                    mGM2Users.get(0));
                            uai.filter = new RoundAvatarFilter();
                            icon = uai.getBitmap(imageCache);

                        } else {
                            icon = abc.getDefaultBoyBmp(true);
                            if (icon == null)
                                break;
                        }
                        if (icon != null) {
                            icon = ImageUtils.circleBitmap(icon, subAvaSize, strokeWidth, cirleColor);
                        }
                    } else if (iconCount == 0) {
                        // The resource bitmap is drawn as it is, without the circle treatment.
                        icon = ((BitmapDrawable)GlobalData.app().getResources().getDrawable(2130837823))
                                .getBitmap();
                    }

                    if (icon == null) {
                        icon = abc.getDefaultBoyBmp(true);
                    }

                    // The placeholder sits flush in the corner, while the avatar's rectangle is
                    // inset by unitGap from the right and bottom edges.
                    rc = new Rect(width - subAvaSize, width - subAvaSize, width, width);
                    if (iconCount == 1) {
                        rc = new Rect(unitGap + widthGap, unitGap + widthGap, unitGap
                                + widthGap + subAvaSize, unitGap + widthGap + subAvaSize);
                    }

                    rcSub = new Rect(0, 0, icon.getWidth(), icon.getHeight());
                    canvas.drawBitmap(icon, rcSub, rc, null);
                }

            }
        }

        // PNG is lossless, so the quality argument has no effect. Storing under both keys lets
        // later loads take the early disk or memory path.
        if (targetBmp != null) {
            imageCache.addBitmapToDiskCache(this.getDiskCacheKey(), targetBmp, Bitmap.CompressFormat.PNG, 100);
            imageCache.addBitmapToMemCache(this.getMemCacheKey(), targetBmp);
        }
        VoipLog.pe(code);

        // Each branch above creates targetBmp, so this returns a bitmap unless an exception was
        // thrown.
        return targetBmp;
    }
}
