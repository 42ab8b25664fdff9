/*
 * Lets the user pick an agent from a list fetched over HTTP, then returns that agent's userid and
 * nickname to the caller as an activity result. After setup, afterOnCreate creates the adapter
 * over the shared mUsers list, shows progress and sends the request. The HTTP callback refills
 * mUsers and posts an AgentListData event through EventBus. onListDataChange then sets the
 * haveListData flag, which decides whether the adapter shows agent rows or a single empty-data
 * placeholder. Click listeners are cached per userid and cleared whenever the list is reloaded and
 * in onDestroy.
 */
package com.bratetix.onetwo.module.identity.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.iden.Agent;
import com.bratetix.onetwo.pojo.iden.AgentListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AgentChooseActivity extends BaseActivity {
    private MyRecyclerView rv_agents;
    private ArrayList<Agent> mUsers;
    private AgentAdapter mAdapter;
    private ImageView iv_back;

    private AgentListData agentListData = new AgentListData();
    private boolean haveListData = true;
    private HashMap<String, AgentItemClickListener> mUserInfoListeners;

    /**
     * Reuses the caller's intent, replacing only its target class, so any extras pass through;
     * request code 17 identifies the result in the activity's onActivityResult.
     */
    public static void startFromResult(Activity activity, Intent intent) {
        if (intent == null) {
            intent = new Intent(activity, AgentChooseActivity.class);
        } else {
            intent.setClass(activity, AgentChooseActivity.class);
        }
        activity.startActivityForResult(intent, 17);
    }

    /**
     * Starts through the fragment with request code 15, so the result is delivered to the fragment
     * rather than its host activity.
     */
    public static void startFromResult(Fragment fragment, Intent intent) {
        if (intent == null) {
            intent = new Intent(fragment.getActivity(), AgentChooseActivity.class);
        } else {
            intent.setClass(fragment.getActivity(), AgentChooseActivity.class);
        }
        fragment.startActivityForResult(intent, 15);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_agentchoose);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must be paired with the unregister in onDestroy; without it the event
        // posted by getAgentList never reaches onListDataChange and the list is not redrawn.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initList must run before getAgentList, because the HTTP callback writes into the mUsers
        // list and adapter created there.
        initList();
        showProgress();
        getAgentList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_agents = (MyRecyclerView) findViewById(R.id.rv_agents);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dropping the cached listeners releases the Agent objects they hold before the activity
        // goes away.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mAdapter = new AgentAdapter(AgentChooseActivity.this, mUsers);
        rv_agents.setLayoutManager(new lib.recyclerview.LinearLayoutManager(AgentChooseActivity.this));
        rv_agents.setAdapter(mAdapter);
    }

    private void getAgentList() {
        // Both callbacks dismiss the progress indicator and post the event, so the list is redrawn
        // on failure too. The subscriber's MAIN thread mode moves that update onto the UI thread.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "ajax/get_all_agent.php?", null, new lib.okhttp.simple.HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                dismissProgress();
                EventBus.getDefault().post(agentListData);
            }

            @Override
            public void onSuccess(String result) {
                AgentListResponse responseData;
                try {
                    responseData = new Gson().fromJson(result, AgentListResponse.class);
                    // Only result "200" replaces the list. Any other code, or an exception while
                    // parsing or reading fields, leaves mUsers as it was, and the event is still
                    // posted.
                    if (responseData.result.equals("200")) {
                        ArrayList<Agent> data = responseData.content;
                        mUsers.clear();
                        // Listeners are keyed by userid, so stale ones are cleared with the old
                        // rows; otherwise a returning userid would keep a listener bound to the
                        // previous Agent object.
                        clearItemListener();
                        if (data != null && data.size() != 0) {
                            mUsers.addAll(data);
                        }
                    }
                } catch (Exception e) {

                }
                dismissProgress();
                EventBus.getDefault().post(agentListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(AgentListData data) {
        // Example: zero agents leaves mUsers as [null], so the adapter has one row and
        // getItemViewType returns 1 for it, inflating the placeholder layout.
        if (mUsers == null || mUsers.size() == 0) {
            // a null entry stands for the empty-data placeholder row
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mAdapter.notifyDataSetChanged();
    }

    private class AgentAdapter extends BaseAdapter {

        public AgentAdapter(Context mContext, ArrayList<Agent> list) {
            super(mContext, list);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type comes from the activity-wide flag, not the position: the whole list is
            // either agent rows or the single placeholder.
            if (haveListData) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_agent_list, parent, false);
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new AgentViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindAgent((AgentViewHolder) holder, position);
        }

        protected void bindAgent(AgentViewHolder holder, int position) {
            if (haveListData) {
                Agent item = (Agent) getItem(position);
                // Skips the null placeholder entry if it is ever bound while the flag says real
                // data is present.
                if (item == null) {
                    return;
                }
                holder.agentText.setText(item.nickname + "(" + item.usernumber+ ")");
                holder.itemView.setOnClickListener(addItemListener(item.userid, item));
            } else {
                // Sizes the placeholder row to the RecyclerView's current width and height so the
                // empty-state layout fills the list area.
                holder.itemView.getLayoutParams().height = rv_agents.getHeight();
                holder.itemView.getLayoutParams().width = rv_agents.getWidth();
            }
        }
    }

    private class AgentViewHolder extends RecyclerView.ViewHolder {

        public TextView agentText;

        public AgentViewHolder(View itemView) {
            super(itemView);
            agentText = (TextView) itemView.findViewById(R.id.tv_agent);
        }
    }


    /**
     * Returns the cached listener for a userid if one exists, so rebinding a recycled row does not
     * create a new one. With duplicate userids, all those rows share the listener holding the
     * first Agent bound.
     */
    private AgentItemClickListener addItemListener(String key, Agent user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        AgentItemClickListener listener = mUserInfoListeners.get(key);
        if (listener == null) {
            listener = new AgentItemClickListener(user);
            mUserInfoListeners.put(key, listener);
        }

        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class AgentItemClickListener implements View.OnClickListener {
        private Agent agent;

        public AgentItemClickListener(Agent user) {
            agent = user;
        }

        @Override
        public void onClick(View v) {
            // Hands back "code" as the userid and "name" as the nickname with RESULT_OK, then
            // closes the picker.
            Intent intent = new Intent();
            intent.putExtra("code",agent.userid);
            intent.putExtra("name",agent.nickname);
            setResult(RESULT_OK,intent);
            finish();
        }

    }

}
