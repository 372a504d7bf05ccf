/*
 * Shows two swipeable pages behind a two-tab bar and keeps the selected tab and the visible page
 * in step. onViewCreated runs initView first, because initData dereferences both views. initData
 * then builds the tab entries and two ShotOrChargeDataFragment pages in matching order and hands
 * the pages to an adapter. It wires listeners in both directions: a tab tap moves the pager, and a
 * swipe moves the tab indicator.
 */
package com.elrafen.photoshootingtour.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.adapters.HomePageAdapter;
import com.elrafen.photoshootingtour.bean.TabEntity;

import java.util.ArrayList;
import java.util.List;

public class JobAccountFragment extends Fragment {

    private CommonTabLayout mTabLayout;
    private ViewPager2 mViewPager;
    /**
     * These lists live on the fragment rather than on the view, so they survive view recreation;
     * that is why initData clears them first.
     */
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    public JobAccountFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job_account, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
    }

    /**
     * init data
     */
    private void initData() {
        //init tab data; a recreated view starts from empty lists
        mTabEntities.clear();
        fragments.clear();
        mTabEntities.add(new TabEntity("拍摄数据", 0, 0));
        mTabEntities.add(new TabEntity("收费数据", 0, 0));
        mTabLayout.setTabData(mTabEntities);
        //init viewpager data with adapter
        fragments.add(ShotOrChargeDataFragment.newInstance(true));
        fragments.add(ShotOrChargeDataFragment.newInstance(false));
        // Passing the child fragment manager and this fragment's lifecycle makes the pages belong
        // to this fragment rather than to the host activity.
        HomePageAdapter fragmentAdapter = new HomePageAdapter(getChildFragmentManager(), getLifecycle(), fragments);
        mViewPager.setAdapter(fragmentAdapter);

        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mTabLayout.setCurrentTab(position);
                // A tab tap drives the pager to the same index.
                mViewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // A swipe updates the tab indicator to the page that is now showing.
                mTabLayout.setCurrentTab(position);
            }
        });
    }

    private void initView(View view) {
        mTabLayout = view.findViewById(R.id.tb_job_account);
        mViewPager = view.findViewById(R.id.vp_job_account);
    }
}
