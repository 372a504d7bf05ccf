/*
 * Shows a photographer's shot records or charge records in a list filtered by five date-range
 * tabs; one boolean argument picks which kind for the whole instance. Each tab index keys two
 * caches: mRecordsMap holds that tab's accumulated rows, and mDataMap holds its last successful
 * server response, which stays null until the tab first loads. Selecting a tab either redraws from
 * these caches or calls getDataFromServer. That method's asynchronous callback writes into the
 * caches, and it refreshes the list and summary line only if the answering tab is still selected.
 * Pull-to-refresh reloads page 1 of the current tab, and load-more asks for the page after the one
 * recorded in that tab's cached response.
 */
package com.elrafen.photoshootingtour.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.elrafen.photoshootingtour.R;
import com.elrafen.photoshootingtour.adapters.ShotOrChargeDataAdapter;
import com.elrafen.photoshootingtour.bean.ChargeDataBean;
import com.elrafen.photoshootingtour.bean.ShotDataBean;
import com.elrafen.photoshootingtour.bean.TabEntity;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.RetrofitUtils;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.network.callback.ResponseCallback;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.Utils;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This fragment is used for displaying shot or charge data.
 */
public class ShotOrChargeDataFragment extends Fragment {
    /**
     * Log tag passed to the Utils.logI and Utils.logD calls below.
     */
    public static final String TAG = "ShotOrChargeDataFragment";
    private RecyclerView mRecyclerView;
    private CommonTabLayout mTabLayout;
    /**
     * One entry per tab, and the order matters: an entry's index is the key in both maps and the
     * case chosen in getDataFromServer's switch.
     */
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    // the data used for displaying in the UI.
    private List<Object> mShowData = new ArrayList<Object>();
    // use Map to store the data which requested from server at different conditions.
    private Map<Integer, List<Object>> mRecordsMap = new HashMap<>();
    /**
     * Last successful response per tab index: a ShotDataBean on the shot page, a ChargeDataBean
     * otherwise. Null means the tab has not loaded yet, and both the tab listener and load-more
     * test for it before casting.
     */
    private Map<Integer, Object> mDataMap = new HashMap<>();
    private ShotOrChargeDataAdapter mAdapter;
    /**
     * Read once from the arguments and fixed for the fragment's life. It decides the endpoint, the
     * bean type and the summary format used everywhere, which is why the casts from mDataMap
     * match.
     */
    private boolean isShotpage;
    private SmartRefreshLayout mRefreshLayout;
    /**
     * Summary line: people served and photo count on the shot page, paying people and income on
     * the charge page.
     */
    private TextView mServedAndShotCountTv;
    /**
     * Column heading, set once in initView according to the page type.
     */
    private TextView mHeadLineCountTv;

    /**
     * Stores the page type in the arguments bundle. onCreate reads it back under the same
     * "isShotPage" key, so the two spellings must stay identical.
     */
    public static ShotOrChargeDataFragment newInstance(boolean isShotpage) {
        ShotOrChargeDataFragment fragment = new ShotOrChargeDataFragment();
        Bundle args = new Bundle();
        args.putBoolean("isShotPage", isShotpage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, isShotpage keeps its default false and the fragment behaves as the
        // charge page.
        if (getArguments() != null) {
            isShotpage = getArguments().getBoolean("isShotPage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shot_or_charge_data, container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, because initData and the tab listener use mTabLayout,
        // mRecyclerView, mRefreshLayout and the summary view, which initView assigns.
        initView(view);
        initData();
    }

    private void initData() {
        // prepare data for tab, and add click listener for it.
        mTabEntities.clear();
        // The clear just above keeps the list at five entries if the view is created again. The
        // order of these five fixes which date window each index requests.
        mTabEntities.add(new TabEntity("全部", 0, 0));
        mTabEntities.add(new TabEntity("实时", 0, 0));
        mTabEntities.add(new TabEntity("昨天", 0, 0));
        mTabEntities.add(new TabEntity("7天", 0, 0));
        mTabEntities.add(new TabEntity("30天", 0, 0));
        final int size = mTabEntities.size();
        // Every tab starts with a fresh empty record list and a null response, so the first
        // selection of any tab triggers a request. On a re-created view, earlier caches are
        // discarded.
        for (int index = 0; index < size; index++) {
            mRecordsMap.put(index, new ArrayList<Object>());
            mDataMap.put(index, null);
        }


        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {

            @Override
            public void onTabSelect(int position) {
                Utils.logI(TAG, " mTabLayout.getCurrentTab(): " + mTabLayout.getCurrentTab());
                // A tab with a stored response is redrawn from cache without a request. Only a tab
                // that has never loaded successfully goes to the server, and shows nothing until
                // its answer comes. Load-more starts afresh on every tab.
                mRefreshLayout.setNoMoreData(false);
                if (mDataMap.get(position) == null) {
                    mShowData.clear();
                    mAdapter.setData(mShowData);
                    mAdapter.notifyDataSetChanged();
                    // The summary is reset to zeros so the previous tab's totals do not stay
                    // visible while this tab's request is pending.
                    mServedAndShotCountTv.setText(isShotpage
                            ? String.format(getString(R.string.number_of_people_served_and_shots_taken), 0, 0)
                            : String.format(getString(R.string.total_number_of_paying_tourists_and_revenue), 0, "0"));
                    // get data from server and display it.
                    getDataFromServer(position, 1);
                } else {
                    // The tab's records are copied into mShowData, not shared with it. mShowData
                    // is cleared on every switch, and sharing would empty the cache.
                    mShowData.clear();
                    mShowData.addAll(mRecordsMap.get(position));
                    mAdapter.setData(mShowData);
                    mAdapter.notifyDataSetChanged();
                    if (isShotpage) {
                        // The cached response's totals restore the summary without a new request.
                        ShotDataBean shotDataBean = (ShotDataBean) mDataMap.get(position);
                        mServedAndShotCountTv.setText(String.format(getString(R.string.number_of_people_served_and_shots_taken),
                                shotDataBean.getData().getNumberOfPeople(), shotDataBean.getData().getPhotoCount()));
                    } else {
                        // set the data related for charge.
                        ChargeDataBean chargeDataBean = (ChargeDataBean) mDataMap.get(position);
                        mServedAndShotCountTv.setText(String.format(getString(R.string.total_number_of_paying_tourists_and_revenue),
                                chargeDataBean.getData().getNumberOfPeople(),
                                chargeDataBean.getData().getTotalIncome()));
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        // Marks the first tab as selected; its data comes from the direct request at the end of
        // this method.
        mTabLayout.setCurrentTab(0);


        // The same mShowData list object is handed to the adapter here and on every update, with
        // R.layout.empty_tv_layout registered as its empty view.
        mAdapter = new ShotOrChargeDataAdapter(getContext());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter.setEmptyView(getContext(), mRecyclerView, R.layout.empty_tv_layout);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(mShowData);

        // Loads page 1 of tab 0 for the initial screen. Until this answer arrives, tab 0's
        // mDataMap entry is still null.
        getDataFromServer(0, 1);
    }

    /**
     * Requests one page of 20 records for a tab and merges the answer into that tab's caches. Page
     * 1 replaces the tab's records and higher pages append, so the list grows until the next
     * refresh. The callbacks capture currentTabIndex and pageNum, so each answer is filed under
     * the tab it was requested for, even if the user has switched tabs since.
     */
    private void getDataFromServer(int currentTabIndex, int pageNum) {
        // A new ApiService proxy is created from the shared Retrofit instance on every call.
        ApiService service = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);

        Map<String, Object> dataParamMap = new HashMap<>();
        // The user id here and the access token below are both read from shared preferences at
        // request time.
        dataParamMap.put("photographerId", SharedPreferenceUtils.getString("userId"));
        dataParamMap.put("pageSize", 20);
        dataParamMap.put("pageNum", pageNum);
        // The tab index picks the time window. Each bound is a Utils.getTime day plus a
        // start-of-day or end-of-day clock time. For example, tab 3 runs from the start of
        // getTime(-7) to the end of getTime(-1), and tab 4 from getTime(-30) to that same end, so
        // neither multi-day tab covers the getTime(0) day that tab 1 uses.
        switch (currentTabIndex) {
            case 0:
                dataParamMap.put("startTime", "");
                dataParamMap.put("endTime", "");
                break;
            case 1:
                dataParamMap.put("startTime", Utils.getTime(0) + " 00:00:00");
                dataParamMap.put("endTime", Utils.getTime(0) + " 23:59:59");
                break;
            case 2:
                dataParamMap.put("startTime", Utils.getTime(-1) + " 00:00:00");
                dataParamMap.put("endTime", Utils.getTime(-1) + " 23:59:59");
                break;
            case 3:
                dataParamMap.put("startTime", Utils.getTime(-7) + " 00:00:00");
                dataParamMap.put("endTime", Utils.getTime(-1) + " 23:59:59");
                break;
            case 4:
                dataParamMap.put("startTime", Utils.getTime(-30) + " 00:00:00");
                dataParamMap.put("endTime", Utils.getTime(-1) + " 23:59:59");
                break;
            // An index outside 0 to 4 sends no time keys at all.
            default:
                break;
        }


        // Both branches have the same shape and differ only in endpoint, bean type and summary
        // fields.
        if (isShotpage) {
            RetrofitUtils.executeAsync(service.getShotData(
                            String.format("Bearer %s", SharedPreferenceUtils.getString("access_token")), dataParamMap),
                    new ResponseCallback<ShotDataBean>() {
                        @Override
                        public void onSuccess(ShotDataBean data) {
                            Utils.logD(TAG, "ShotDataBean: " + data.toString());
                            // An answer that comes after the user has left the screen is dropped.
                            if (!isAdded()) return;
                            // A response with another code or without data changes nothing,
                            // leaving any cached response and records in place.
                            if (data.getCode() == 200 && data.getData() != null) {
                                // Replacing the cached response advances the page counters that
                                // load-more reads. For example, once page 2 of 3 is stored, the
                                // next load-more asks for page 3.
                                mDataMap.put(currentTabIndex, data);
                                List<Object> currentTabRecords = mRecordsMap.get(currentTabIndex);
                                // A page-1 answer, from the first load of a tab or from a refresh,
                                // starts the list over; otherwise a refresh would duplicate the
                                // rows.
                                if (pageNum == 1) {
                                    // if data is first time loaded, clear old data.
                                    if (currentTabRecords != null && currentTabRecords.size() > 0) {
                                        currentTabRecords.clear();
                                    }
                                }
                                // A missing page wrapper or record list still counts as a success:
                                // the response is cached and the summary updated, but no rows are
                                // added.
                                if (data.getData().getApiShotDataVos() != null) {
                                    List<ShotDataBean.DataDTO.ApiShotDataVosDTO.RecordsDTO> records = data.getData().getApiShotDataVos().getRecords();
                                    if (records != null) {
                                        currentTabRecords.addAll(records);
                                    }
                                }
                                // Only the answer for the selected tab is shown; another tab's is
                                // kept for when that tab is selected.
                                if (currentTabIndex != mTabLayout.getCurrentTab()) return;
                                // clear the mShowData
                                mShowData.clear();
                                mShowData.addAll(currentTabRecords);
                                Utils.logI(TAG, "mData is updating. ");
                                mAdapter.setData(mShowData);
                                mAdapter.notifyDataSetChanged();
                                // The summary comes from the totals in this latest response, not
                                // from the accumulated rows.
                                mServedAndShotCountTv.setText(String.format(getString(R.string.number_of_people_served_and_shots_taken),
                                        data.getData().getNumberOfPeople(), data.getData().getPhotoCount()));
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Throwable throwable) {
                            // A failure leaves mDataMap unchanged, so a tab that never loaded
                            // stays null and is requested again the next time it is selected.
                            if (isAdded()) Utils.showToast(getContext(), "网络请求失败，请稍后重试", Toast.LENGTH_SHORT);
                        }
                    });

        } else {
            RetrofitUtils.executeAsync(service.getChargeData(
                            String.format("Bearer %s", SharedPreferenceUtils.getString("access_token")), dataParamMap),
                    new ResponseCallback<ChargeDataBean>() {
                        @Override
                        public void onSuccess(ChargeDataBean data) {
                            Utils.logD(TAG, "ChargeDataBean: " + data.toString());
                            // Same checks and merge as the shot branch, using the charge
                            // endpoint's record wrapper and totals.
                            if (!isAdded()) return;
                            if (data.getCode() == 200 && data.getData() != null) {
                                mDataMap.put(currentTabIndex, data);
                                List<Object> currentTabRecords = mRecordsMap.get(currentTabIndex);
                                if (pageNum == 1) {
                                    // if data is first time loaded, clear old data.
                                    if (currentTabRecords != null && currentTabRecords.size() > 0) {
                                        currentTabRecords.clear();
                                    }
                                }
                                if (data.getData().getApiChargeDataVos() != null) {
                                    List<ChargeDataBean.DataDTO.ApiChargeDataVosDTO.RecordsDTO> records = data.getData().getApiChargeDataVos().getRecords();
                                    if (records != null) {
                                        currentTabRecords.addAll(records);
                                    }
                                }
                                if (currentTabIndex != mTabLayout.getCurrentTab()) return;
                                // clear the mShowData
                                mShowData.clear();
                                mShowData.addAll(currentTabRecords);
                                Utils.logI(TAG, "mData is updating. ");
                                mAdapter.setData(mShowData);
                                mAdapter.notifyDataSetChanged();
                                // The charge summary shows the paying people and total income from
                                // this response.
                                mServedAndShotCountTv.setText(String.format(getString(R.string.total_number_of_paying_tourists_and_revenue),
                                        data.getData().getNumberOfPeople(), data.getData().getTotalIncome()));
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Throwable throwable) {
                            // As with shot data, a failed charge request only shows a toast and
                            // leaves the caches untouched.
                            if (isAdded()) Utils.showToast(getContext(), "网络请求失败，请稍后重试", Toast.LENGTH_SHORT);
                        }
                    });
        }
    }

    /**
     * Binds the views, sets the page-specific placeholder summary and column heading, and wires
     * pull-to-refresh and load-more to getDataFromServer for whichever tab is current.
     */
    private void initView(View root) {
        mTabLayout = root.findViewById(R.id.tl_shot_data);
        mRecyclerView = root.findViewById(R.id.recyclerView);
        mServedAndShotCountTv = root.findViewById(R.id.tv_server_count);
        mHeadLineCountTv = root.findViewById(R.id.tv_count);
        if (isShotpage) {
            // Zero placeholders remain until the first response arrives. The charge format
            // receives its income placeholder as the string "0".
            mServedAndShotCountTv.setText(String.format(getString(R.string.number_of_people_served_and_shots_taken),
                    0, 0));
            mHeadLineCountTv.setText("张数");
        } else {
            mServedAndShotCountTv.setText(String.format(getString(R.string.total_number_of_paying_tourists_and_revenue),
                    0, "0"));
            mHeadLineCountTv.setText("属地执行收益/元");
        }

        mRefreshLayout = root.findViewById(R.id.refresh_layout);
        // add header and footer for mRefreshLayout
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh always reloads page 1 of the current tab, which replaces that tab's
                // cached rows once the answer succeeds.
                int currentTabIndex = mTabLayout.getCurrentTab();
                getDataFromServer(currentTabIndex, 1);
                // The header closes after a fixed 2000 ms delay, independent of the request; the
                // callback applies the result whenever it arrives.
                refreshLayout.finishRefresh(2000);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // get current tab index.
                int currentTabIndex = mTabLayout.getCurrentTab();
                // Paging depends on the tab's cached response, since only that response holds the
                // current page and the page count.
                Object data = mDataMap.get(currentTabIndex);
                if (data != null) {
                    if (isShotpage) {
                        ShotDataBean shotData = (ShotDataBean) data;
                        ShotDataBean.DataDTO.ApiShotDataVosDTO shotDataDto = shotData.getData() != null
                                ? shotData.getData().getApiShotDataVos() : null;
                        if (shotDataDto != null) {
                            // Another page exists while pages exceeds current. With pages 3 and
                            // current 2, this requests page 3; once current equals pages, the
                            // footer shows no more data.
                            if (shotDataDto.getPages() > shotDataDto.getCurrent()) {
                                Utils.logI(TAG, String.format("total pageNum:%d, current pageNum:%d",
                                        shotDataDto.getPages(), shotDataDto.getCurrent()));
                                getDataFromServer(currentTabIndex, shotDataDto.getCurrent() + 1);
                                // As with refresh, the footer closes after 2000 ms whether or not
                                // the next page has arrived.
                                refreshLayout.finishLoadMore(2000);
                            } else {
                                refreshLayout.finishLoadMoreWithNoMoreData();
                            }
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }
                    } else {
                        // The charge branch mirrors the shot branch, using the charge response's
                        // page counters.
                        ChargeDataBean chargeData = (ChargeDataBean) data;
                        ChargeDataBean.DataDTO.ApiChargeDataVosDTO chargeDataDto = chargeData.getData() != null
                                ? chargeData.getData().getApiChargeDataVos() : null;
                        if (chargeDataDto != null) {
                            if (chargeDataDto.getPages() > chargeDataDto.getCurrent()) {
                                Utils.logI(TAG, String.format("ChargeData page: total pageNum:%d, current pageNum:%d",
                                        chargeDataDto.getPages(), chargeDataDto.getCurrent()));
                                getDataFromServer(currentTabIndex, chargeDataDto.getCurrent() + 1);
                                refreshLayout.finishLoadMore(2000);
                            } else {
                                refreshLayout.finishLoadMoreWithNoMoreData();
                            }
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }
                    }
                } else {
                    // Load-more on a tab with no successful response yet ends with no more data.
                    // The tab listener clears that flag on the next selection.
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
            }
        });
    }
}
