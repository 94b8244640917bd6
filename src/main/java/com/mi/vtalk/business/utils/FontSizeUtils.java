/*
 * Resolves pixel sizes for avatar width and height, list item height and two text size levels from
 * three inputs: a field key, a proposal key and a font size mode. All values are read once, when
 * the class initializes, from dimension resources through GlobalData.app(), so the application
 * object must be available before first use. getDimensionPixelSize rounds each value to whole
 * pixels before it is stored as a float. The values sit in fifteen six-entry arrays, one per field
 * and mode, each indexed by proposal. getSize validates both keys, picks the array from field and
 * mode, then the entry by proposal index, and returns -2 for anything it cannot resolve.
 */
package com.mi.vtalk.business.utils;

import android.text.TextUtils;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;

/**
 * 这个工具类就是为了根据不同的规则来获取针对字体大小做过调整的各种尺寸（字符或者图片尺寸等）
 */
public class FontSizeUtils {
    private static final String TAG = "SizeBaseOnFontUtils";

    /**
     * 对应的布局的参数类型
     */
    public static final String FIELD_AVATAR_WIDTH = "avatar_width";
    /**
     * Like the key above, this string must be passed exactly as declared. getSize and
     * checkFieldlegal compare with equals, so any change in case or spelling makes getSize return
     * -2.
     */
    public static final String FIELD_AVATAR_HEIGHT = "avatar_height";
    /**
     * Level 1 and level 2 are separate tables, and each reads its own font_size_level resources
     * for every proposal and mode.
     */
    public static final String FIELD_FONT_SIZE_LEVEL_1 = "font_size_level_1";
    public static final String FIELD_FONT_SIZE_LEVEL_2 = "font_size_level_2";
    /**
     * In getSize this key selects the LIST_ITEM_HEIGHT arrays.
     */
    public static final String FIELD_LIST_HEIGHT = "list_height"; // 列表item高度

    /**
     * 不同的策划案
     */
    public static final String PROPOSAL_TYPE_A1 = "font_proposal_type_a1";
    /**
     * Each proposal key, like PROPOSAL_TYPE_A1 above, is matched exactly by equals and mapped to
     * one of the index constants below. Adding a proposal means adding a key, an index, an entry
     * at that position in all fifteen arrays, and a branch in both getSize and checkProposallegal.
     */
    public static final String PROPOSAL_TYPE_B1 = "font_proposal_type_b1";
    public static final String PROPOSAL_TYPE_C1 = "font_proposal_type_c1";
    public static final String PROPOSAL_TYPE_D1 = "font_proposal_type_d1";
    public static final String PROPOSAL_TYPE_E1 = "font_proposal_type_e1";
    public static final String PROPOSAL_TYPE_E2 = "font_proposal_type_e2";

    /**
     * 小字体档位下的
     */
    public static final float[] FONT_SIZE_LEVEL_1_SMALL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_a1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_b1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_c1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_d1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_e1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_e2_small)
    };

    /**
     * 普通字体档位下的
     */
    public static final float[] FONT_SIZE_LEVEL_1_NORMAL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_a1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_b1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_c1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_d1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_e1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_e2_normal)
    };

    /**
     * 大字体档位下的
     */
    public static final float[] FONT_SIZE_LEVEL_1_BIG = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_a1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_b1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_c1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_d1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_e1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_1_e2_big)
    };

    /**
     * 小字体档位下的
     */
    public static final float[] FONT_SIZE_LEVEL_2_SMALL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_a1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_b1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_c1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_d1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_e1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_e2_small)
    };

    /**
     * 普通字体档位下的
     */
    public static final float[] FONT_SIZE_LEVEL_2_NORMAL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_a1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_b1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_c1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_d1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_e1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_e2_normal)
    };

    /**
     * 大字体档位下的
     */
    public static final float[] FONT_SIZE_LEVEL_2_BIG = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_a1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_b1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_c1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_d1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_e1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_size_level_2_e2_big)
    };


    /**
     * 小字体档位下的
     */
    public static final float[] AVATAR_WIDTH_SMALL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_a1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_b1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_c1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_d1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_e1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_e2_small)
    };

    /**
     * 普通字体档位下的
     */
    public static final float[] AVATAR_WIDTH_NORMAL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_a1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_b1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_c1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_d1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_e1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_e2_normal)
    };

    /**
     * 大字体档位下的
     */
    public static final float[] AVATAR_WIDTH_BIG = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_a1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_b1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_c1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_d1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_e1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_width_e2_big)
    };

    /**
     * 小字体档位下的
     */
    public static final float[] AVATAR_HEIGHT_SMALL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_a1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_b1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_c1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_d1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_e1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_e2_small)
    };

    /**
     * 普通字体档位下的
     */
    public static final float[] AVATAR_HEIGHT_NORMAL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_a1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_b1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_c1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_d1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_e1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_e2_normal)
    };

    /**
     * 大字体档位下的
     */
    public static final float[] AVATAR_HEIGHT_BIG = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_a1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_b1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_c1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_d1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_e1_big),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.avatar_height_e2_big)
    };

    /**
     * 设置item的列表item高度
     */
    /**
     * 小字体档位下的
     */
    public static final float[] LIST_ITEM_HEIGHT_SMALL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_a1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_b1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_c1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_d1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_e1_small),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_e2_small),
    };

    /**
     * 普通字体档位下的
     */
    public static final float[] LIST_ITEM_HEIGHT_NORMAL = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_a1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_b1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_c1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_d1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_e1_normal),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_e2_normal),
    };

    /**
     * 大字体档位下的
     */
    public static final float[] LIST_ITEM_HEIGHT_BIG = {
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_a1_bige),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_b1_bige),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_c1_bige),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_d1_bige),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_e1_bige),
            GlobalData.app().getResources().getDimensionPixelSize(R.dimen.list_item_height_e2_bige),
    };

    /*
     * 不同策划案下的字体大小对应的index号。不能调换位置。
     */
    private static final int PROPOSAL_TYPE_A1_INDEX = 0;
    /**
     * These indices are positions in every size array, whose entries run a1, b1, c1, d1, e1, e2 in
     * that order. For example, PROPOSAL_TYPE_C1 maps to 2 and so reads the c1 resource. Changing a
     * value without reordering the arrays makes getSize return another proposal's size, and a
     * value of 6 or more would throw ArrayIndexOutOfBoundsException.
     */
    private static final int PROPOSAL_TYPE_B1_INDEX = 1;
    private static final int PROPOSAL_TYPE_C1_INDEX = 2;
    private static final int PROPOSAL_TYPE_D1_INDEX = 3;
    private static final int PROPOSAL_TYPE_E1_INDEX = 4;
    private static final int PROPOSAL_TYPE_E2_INDEX = 5;

    /**
     * 获取合适的布局参数
     *
     * @param fieldType    字段信息
     * @param proposalType 策划案类型
     * @param fontSizeMode 字体的大中小模式（0 大，1 普通，2 小）
     * @return 特定布局参数，如果出错，返回-2
     */
    public static final float getSize(String fieldType, String proposalType, int fontSizeMode) {
        // Both checks run first and treat null or empty strings as illegal. This means a null key
        // never reaches the equals calls below, where calling equals on a null fieldType would
        // throw.
        if (!checkFieldlegal(fieldType) || !checkProposallegal(proposalType)) {
            return -2;
        }

        // Stays null when fontSizeMode is anything other than 0, 1 or 2, and the null check
        // further down turns that case into -2.
        float[] fieldArray = null;

        // Every field branch has the same shape. A new field needs a branch here covering all
        // three modes plus an entry in checkFieldlegal, otherwise it is rejected before this chain
        // runs.
        if (fieldType.equals(FIELD_AVATAR_WIDTH)) {
            if (fontSizeMode == 0) {
                fieldArray = AVATAR_WIDTH_BIG;
            } else if (fontSizeMode == 1) {
                fieldArray = AVATAR_WIDTH_NORMAL;
            } else if (fontSizeMode == 2) {
                fieldArray = AVATAR_WIDTH_SMALL;
            }
        } else if (fieldType.equals(FIELD_AVATAR_HEIGHT)) {
            if (fontSizeMode == 0) {
                fieldArray = AVATAR_HEIGHT_BIG;
            } else if (fontSizeMode == 1) {
                fieldArray = AVATAR_HEIGHT_NORMAL;
            } else if (fontSizeMode == 2) {
                fieldArray = AVATAR_HEIGHT_SMALL;
            }

        } else if (fieldType.equals(FIELD_LIST_HEIGHT)) {
            // The big variant of this table loads the resources whose names end in bige.
            if (fontSizeMode == 0) {
                fieldArray = LIST_ITEM_HEIGHT_BIG;
            } else if (fontSizeMode == 1) {
                fieldArray = LIST_ITEM_HEIGHT_NORMAL;
            } else if (fontSizeMode == 2) {
                fieldArray = LIST_ITEM_HEIGHT_SMALL;
            }
        } else if (fieldType.equals(FIELD_FONT_SIZE_LEVEL_1)) {
            if (fontSizeMode == 0) {
                fieldArray = FONT_SIZE_LEVEL_1_BIG;
            } else if (fontSizeMode == 1) {
                fieldArray = FONT_SIZE_LEVEL_1_NORMAL;
            } else if (fontSizeMode == 2) {
                fieldArray = FONT_SIZE_LEVEL_1_SMALL;
            }
        } else if (fieldType.equals(FIELD_FONT_SIZE_LEVEL_2)) {
            if (fontSizeMode == 0) {
                fieldArray = FONT_SIZE_LEVEL_2_BIG;
            } else if (fontSizeMode == 1) {
                fieldArray = FONT_SIZE_LEVEL_2_NORMAL;
            } else if (fontSizeMode == 2) {
                fieldArray = FONT_SIZE_LEVEL_2_SMALL;
            }
        }

        // A null array here means the field was legal but the mode was out of range.
        if (fieldArray != null) {

            // Starts at -1 so an unmatched proposal would skip the array read. Because
            // checkProposallegal already passed, one of the branches below always matches.
            int index = -1;

            /**
             * 求策划案index
             */
            if (proposalType.equals(PROPOSAL_TYPE_A1)) {
                // Proposals are tested in a different order from their index values. This has no
                // effect on the result because each key can match only one equals test.
                index = PROPOSAL_TYPE_A1_INDEX;
            } else if (proposalType.equals(PROPOSAL_TYPE_D1)) {
                index = PROPOSAL_TYPE_D1_INDEX;
            } else if (proposalType.equals(PROPOSAL_TYPE_B1)) {
                index = PROPOSAL_TYPE_B1_INDEX;
            } else if (proposalType.equals(PROPOSAL_TYPE_E1)) {
                index = PROPOSAL_TYPE_E1_INDEX;
            } else if (proposalType.equals(PROPOSAL_TYPE_C1)) {
                index = PROPOSAL_TYPE_C1_INDEX;
            } else if (proposalType.equals(PROPOSAL_TYPE_E2)) {
                index = PROPOSAL_TYPE_E2_INDEX;
            }

            if (index >= 0) {
                // Worked example: getSize(FIELD_AVATAR_HEIGHT, PROPOSAL_TYPE_C1, 1) picks
                // AVATAR_HEIGHT_NORMAL, maps C1 to index 2, and returns the pixel size of
                // avatar_height_c1_normal.
                return fieldArray[index];
            }
        }
        // Shares the -2 value with the early return, so callers cannot tell a bad key from a bad
        // mode. For example, getSize(FIELD_AVATAR_WIDTH, PROPOSAL_TYPE_A1, 3) passes both checks
        // and still lands here.
        return -2;
    }

    /**
     * 判断字段列表中是否包含次字段
     *
     * @param fieldType 字段信息
     * @return 字段列表中是否包含次字段
     */
    public static final boolean checkFieldlegal(String fieldType) {
        // Defaults to false, so any string not listed below is rejected.
        boolean isLegal = false;
        // TextUtils.isEmpty covers both null and the empty string, which keeps equals from being
        // called on null.
        if (!TextUtils.isEmpty(fieldType)) {
            // This list has to contain every key that getSize branches on. A key missing here is
            // refused even if getSize has a branch for it.
            if (fieldType.equals(FIELD_AVATAR_WIDTH) || fieldType.equals(FIELD_AVATAR_HEIGHT)
                    || fieldType.equals(FIELD_LIST_HEIGHT) || fieldType.equals(FIELD_FONT_SIZE_LEVEL_1)
                    || fieldType.equals(FIELD_FONT_SIZE_LEVEL_2)) {
                isLegal = true;
            }
        }
        return isLegal;
    }

    /**
     * 判断是否存在于字体策划案中
     *
     * @param proposalType 策划案类型
     * @return 是否为已知的策划案类型
     */
    public static final boolean checkProposallegal(String proposalType) {
        // Same pattern as checkFieldlegal, applied to the six proposal keys.
        boolean isLegal = false;
        if (!TextUtils.isEmpty(proposalType)) {
            // Must stay in step with the index chain in getSize. Every key accepted here has a
            // branch there, which is what lets getSize rely on a non-negative index after this
            // check.
            if (proposalType.equals(PROPOSAL_TYPE_A1) || proposalType.equals(PROPOSAL_TYPE_B1)
                    || proposalType.equals(PROPOSAL_TYPE_C1) || proposalType.equals(PROPOSAL_TYPE_D1)
                    || proposalType.equals(PROPOSAL_TYPE_E1)|| proposalType.equals(PROPOSAL_TYPE_E2)) {
                isLegal = true;
            }
        }
        // False for null, empty or unknown keys, which getSize reports as -2.
        return isLegal;
    }
}
