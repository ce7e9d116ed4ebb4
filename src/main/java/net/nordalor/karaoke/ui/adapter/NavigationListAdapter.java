/*
 * Builds the navigation menu rows from a list of string resource ids, each row showing a title, or
 * account details for the login entry. getView applies the stored language setting before
 * resolving titles, then picks the text and logo by login state and account type. Last, it loads a
 * text color state list from a color resource chosen along the way. UpdateTitleList copies ids
 * into the adapter's own list; DestoryValues drops the list, inflater and context, after which the
 * adapter reports zero rows.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.util.Utils;

public class NavigationListAdapter extends BaseAdapter
{
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * String resource ids, one per row; getView also compares each id against the login entry id.
     */
    private ArrayList<Integer> mNavigationListStringIDList;

    public NavigationListAdapter(Context con)
    {
        mContext = con;

        // With a null context no inflater is made, so rows cannot be inflated later.
        if(mContext != null)
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The previous entries are cleared and the caller's entries are copied in, so the caller's
     * list is never changed. Passing null leaves zero rows.
     */
    public void UpdateTitleList(ArrayList<Integer> navigationListData)
    {
        if(mNavigationListStringIDList == null)
        {
            mNavigationListStringIDList = new ArrayList<Integer>();
        }
        else
        {
            mNavigationListStringIDList.clear();
        }

        if(navigationListData != null)
            mNavigationListStringIDList.addAll(navigationListData);
        notifyDataSetChanged();
    }

    /**
     * The list is dropped rather than cleared; getCount then reports 0.
     */
    public void DestoryValues()
    {
        if(mNavigationListStringIDList != null)
        {
            mNavigationListStringIDList = null;
        }

        mInflater = null;
        mContext = null;
    }

    @Override
    public int getCount()
    {
        // A null list and an empty list both give 0 rows.
        if(mNavigationListStringIDList != null && mNavigationListStringIDList.size() > 0)
        {
            return mNavigationListStringIDList.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        if(mNavigationListStringIDList != null && mNavigationListStringIDList.size() > 0)
        {
            return mNavigationListStringIDList.get(position);
        }

        // With no entries this returns the boxed Integer -1; a position past the end of a
        // non-empty list throws from ArrayList.get.
        return -1;
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        NavigationViewHolder navigationViewHolder = null;

        if(convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_navi, parent, false);

            navigationViewHolder = new NavigationViewHolder();

            // The holder is filled and attached only when inflation produced a view. A recycled
            // view without a holder tag gives null and skips binding below.
            if(convertView != null)
            {
                navigationViewHolder.mNavigationLogoImageView = convertView.findViewById(R.id.img_navi_logo);
                navigationViewHolder.mNavigationTitleTextView = convertView.findViewById(R.id.text_navi_title);
                navigationViewHolder.mNavigationNewIconImageView = convertView.findViewById(R.id.img_navi_new_icon);

                convertView.setTag(navigationViewHolder);
            }
        }
        else
        {
            navigationViewHolder = (NavigationViewHolder) convertView.getTag();
        }

        if(navigationViewHolder != null)
        {
            // Unless the stored language setting is "default", Utils.ChangeLanguage is called with
            // it on every row bind, before the title string is looked up below.
            String useLanguage = GlobalDefine.GetUseLanguage(mContext);

            if(!useLanguage.equals("default"))
                Utils.ChangeLanguage(mContext, useLanguage);

            navigationViewHolder.mPosition = position;

            // A position beyond the list leaves the row as it was when recycled.
            if(mNavigationListStringIDList != null && mNavigationListStringIDList.size() > position)
            {
                ColorStateList colorStateList = null;
                // Default title color; only the line, facebook and google account types choose
                // their own color resource.
                int drawableResID = R.color.item_navi_text;

                // The Integer from the list is unboxed for the comparison against the int resource
                // id, so the values are compared. Only the login entry, and only while logged in,
                // shows account details instead of its title.
                if(mNavigationListStringIDList.get(position) == R.string.activity_home_navi_login && GlobalDefine.IsLogined()){
                    // The "ezok" type and any type not matched below both hide the logo and show
                    // "ID : " followed by the login ID.
                    if(GlobalDefine.GetLoginAccountType().equals("ezok")) {
                        navigationViewHolder.mNavigationLogoImageView.setVisibility(View.GONE);
                        navigationViewHolder.mNavigationTitleTextView.setText("ID : " + GlobalDefine.GetLoginID());
                    } else if (GlobalDefine.GetLoginAccountType().equals("line")) {
                        //로그인한 계정 타입이 "line"일 때 로고 보여지도록
                        navigationViewHolder.mNavigationLogoImageView.setVisibility(View.VISIBLE);
                        navigationViewHolder.mNavigationLogoImageView.setBackgroundResource(R.drawable.sidemenu_icon_line_logo);
                        navigationViewHolder.mNavigationTitleTextView.setText(GlobalDefine.GetLoginNickName());
                        drawableResID = R.color.item_navi_line_text;
                    } else if (GlobalDefine.GetLoginAccountType().equals("facebook")) {
                        //로그인한 계정 타입이 "facebook"일 때 로고 보여지도록
                        navigationViewHolder.mNavigationLogoImageView.setVisibility(View.VISIBLE);
                        navigationViewHolder.mNavigationLogoImageView.setBackgroundResource(R.drawable.sidemenu_icon_facebook_logo);
                        navigationViewHolder.mNavigationTitleTextView.setText(GlobalDefine.GetLoginNickName());
                        drawableResID = R.color.item_navi_facebook_text;
                    } else if (GlobalDefine.GetLoginAccountType().equals("google")) {
                        //로그인한 계정 타입이 "google"일 때 로고 보여지도록
                        navigationViewHolder.mNavigationLogoImageView.setVisibility(View.VISIBLE);
                        navigationViewHolder.mNavigationLogoImageView.setBackgroundResource(R.drawable.sidemenu_icon_google_logo);
                        navigationViewHolder.mNavigationTitleTextView.setText(GlobalDefine.GetLoginNickName());
                        drawableResID = R.color.item_navi_google_text;
                    } else {
                        navigationViewHolder.mNavigationLogoImageView.setVisibility(View.GONE);
                        navigationViewHolder.mNavigationTitleTextView.setText("ID : " + GlobalDefine.GetLoginID());
                    }
                } else {
                    // Ordinary entries, and the login entry while logged out, hide the logo, which
                    // a recycled login row may have shown, and show the resource text.
                    navigationViewHolder.mNavigationLogoImageView.setVisibility(View.GONE);
                    navigationViewHolder.mNavigationTitleTextView.setText(mContext.getString(mNavigationListStringIDList.get(position)));
                }

                // The chosen color resource is parsed as XML into a ColorStateList on every bind;
                // the parser is closed in finally even when parsing throws.
                try {
                    XmlResourceParser xml = mContext.getResources().getXml(drawableResID);
                    try {
                        colorStateList = ColorStateList.createFromXml(mContext.getResources(), xml);
                    } finally {
                        xml.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                navigationViewHolder.mNavigationTitleTextView.setTextColor(colorStateList);
            }
        }

        return convertView;
    }

    /**
     * Cached row views, stored as the row tag; mPosition records the position last bound.
     */
    private class NavigationViewHolder
    {
        public int mPosition;
        public ImageView mNavigationLogoImageView;
        public TextView mNavigationTitleTextView;
        public ImageView mNavigationNewIconImageView;
    }
}
