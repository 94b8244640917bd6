/*
 * Shows the country list from VTPhoneNumUtils in an indexed list and returns the tapped country to
 * the caller. onCreate wires up the adapter, the alphabet side index and the click listener, then
 * loads mTotalDatas. The inner adapter and the SectionIndexer both read that field on every call.
 * The indexer maps each letter of mIndexString to the first country whose index character matches,
 * offset by any header rows, and maps list positions back to letters. A tap puts the code with a
 * leading plus, the name and the number lengths into the result Intent and closes the activity.
 */
package com.mi.vtalk.business.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.business.view.listview.IndexableListView;

import java.util.List;

public class CountryCodeSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Section labels for the side index. A section number is a position in this string, and
     * getSectionForPosition uses indexOf on it, so a country index character absent here yields
     * -1.
     */
    private static final String mIndexString = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!";

    private IndexableListView countryCodeListView;
    private VoipTitleBar titleBar;
    /**
     * Country rows in list order. The field is null until onCreate loads it, and both the adapter
     * and the indexer treat null as empty.
     */
    private List<VTPhoneNumUtils.CountryPhoneNumData> mTotalDatas;
    private CountryCodeDataAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_code_selector);

        titleBar = (VoipTitleBar) findViewById(R.id.country_code_selector_title_bar);
        titleBar.setTitle(R.string.country_code_select_activity_title);
        countryCodeListView = (IndexableListView) findViewById(R.id.country_code_list);
        countryCodeListView.setDivider(null);
        mAdapter = new CountryCodeDataAdapter(this);
        countryCodeListView.setAdapter(mAdapter);
        countryCodeListView.setSectionIndexer(mSectionIndexer);
        countryCodeListView.enableHighlightIndexBar(true);
        countryCodeListView.setOnItemClickListener(this);
        mTotalDatas = VTPhoneNumUtils.getCountryPhoneNumDataList();

        setStatusBarOfProfile(this, true, true);
    }

    private SectionIndexer mSectionIndexer = new SectionIndexer() {
        @Override
        public Object[] getSections() {
            // Builds one single-character String per character, so the index bar has as many
            // sections as mIndexString has characters (e.g. index 0 gives "A").
            String[] sections = new String[mIndexString.length()];
            for (int index = 0; index < mIndexString.length(); index++) {
                sections[index] = String.valueOf(mIndexString.charAt(index));
            }

            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // Walk back from the section until a country whose index letter
            // matches is found; the first section maps to the top of the list.

            if (mTotalDatas != null) {
                // The inner loop scans the whole list for each letter tried and returns the first
                // match. The jump therefore lands at a letter's first entry only if the list keeps
                // that letter's entries together. For example, section 2 ("C") with no C country
                // falls back to "B", and if B also misses, i reaches 0 and the top is returned.
                for(int i=section; i>=0; i--){
                    if (i == 0) {
                        return i;
                    }
                    VTPhoneNumUtils.CountryPhoneNumData curCountryData = null;
                    for (int j = 0; j < mTotalDatas.size(); j++) {
                        curCountryData = mTotalDatas.get(j);
                        char posLabel = curCountryData.index;
                        // The comparison ignores case, so a lower-case index character still
                        // matches its capital letter.
                        if (String.valueOf(mIndexString.charAt(i)).equalsIgnoreCase(String.valueOf(posLabel))) {
                            // Adds the header count because list positions include header rows
                            // ahead of the data; with one header, country 0 sits at list position
                            // 1.
                            return j + countryCodeListView.getHeaderViewsCount();
                        }
                    }
                }
            }

            // Reached only when mTotalDatas is null or section is negative, since otherwise the
            // loop returns at i == 0.
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Header rows report their own position as the section, e.g. header 0 maps to section
            // 0 ("A").
            if (position < countryCodeListView.getHeaderViewsCount()) {
                return position;
            }
            if (mTotalDatas == null || mTotalDatas.isEmpty()) {
                return 0;
            } else {
                // Subtracts the headers to turn a list position back into a data index, the
                // inverse of the offset added in getPositionForSection.
                VTPhoneNumUtils.CountryPhoneNumData curData = mTotalDatas.get(position - countryCodeListView.getHeaderViewsCount());
                char firstletter = curData.index;
                return mIndexString.indexOf(firstletter);
            }
        }
    };

    @Override
    protected String getTag() {
        return getClass().getName();
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
        final Intent data = new Intent();
        // The item is looked up through the parent's adapter, which sees the same positions as the
        // click, header rows included.
        VTPhoneNumUtils.CountryPhoneNumData countryPhoneNumData = (VTPhoneNumUtils.CountryPhoneNumData)(parent.getAdapter().getItem(position));
        // Formats the code with a leading plus, e.g. a countryCode of 86 becomes "+86".
        data.putExtra("selected_country_code", String.format("+%1$s", countryPhoneNumData.countryCode));
        data.putExtra("selected_country_name", countryPhoneNumData.countryName);
        data.putIntegerArrayListExtra("selected_country_code_len", countryPhoneNumData.lengths);
        // RESULT_OK with these three extras is the only result this activity sets; leaving by Back
        // gives the caller the default cancelled result.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads the activity's mTotalDatas field directly, so its count and items follow that field
     * rather than a copy of it.
     */
    public class CountryCodeDataAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public CountryCodeDataAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mTotalDatas == null ? 0 : mTotalDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mTotalDatas == null ? null : mTotalDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the data return convertView unchanged, which is null when no row is
            // being recycled.
            if (position >= getCount()) {
                return convertView;
            }
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.country_code_item, null);

                ViewHolder holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.country_code_item_country_name);
                holder.code = (TextView)convertView.findViewById(R.id.country_code_item_country_code);

                // The holder is stored under a keyed tag so it survives the plain
                // setTag(itemEntry) below, which overwrites only the unkeyed tag.
                convertView.setTag(R.layout.country_code_item, holder);
            }
            ViewHolder holder = (ViewHolder)convertView.getTag(R.layout.country_code_item);
            // Clears recycled text first, so a null item shows a blank row instead of the previous
            // country.
            resetViewHolder(holder);
            final VTPhoneNumUtils.CountryPhoneNumData itemEntry = (VTPhoneNumUtils.CountryPhoneNumData) this.getItem(position);
            convertView.setTag(itemEntry);
            if (itemEntry != null) {
                holder.name.setText(itemEntry.countryName);
                holder.code.setText(String.format("+%1$s", itemEntry.countryCode));
            }
            return convertView;
        }

        void resetViewHolder(ViewHolder holder) {
            holder.name.setText("");
            holder.code.setText("");
        }

        class ViewHolder {
            public TextView name;
            public TextView code;
        }
    }

}
