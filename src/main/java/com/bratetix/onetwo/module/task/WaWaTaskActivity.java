/*
 * Shows the user's tasks in two lists and runs the action each task's button names. On every
 * resume it fetches all tasks from the server, clears the two lists in place and refills them:
 * tasks of type "day" go to the first and all others go to the second. Each list belongs to its
 * own adapter and view. The activity is registered on the default EventBus for its whole life, and
 * any change to the lists is followed by posting the shared TaskData, which makes onTaskDataChange
 * redraw both adapters on the main thread. Button clicks go through click listeners cached by task
 * id, which dispatch on the task's action string: signing in place, sharing, or opening a web,
 * promotion or balance screen.
 */
package com.bratetix.onetwo.module.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.personal.balance.MyBalance2Activity;
import com.bratetix.onetwo.module.task.tuiguang.EditRecommendActivity;
import com.bratetix.onetwo.module.task.tuiguang.MyTuiGuangActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.sign.SignResponse;
import com.bratetix.onetwo.pojo.wawa.task.Task;
import com.bratetix.onetwo.pojo.wawa.task.TaskResponse;
import com.bratetix.onetwo.widget.activity.ShareActivity;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.AutoMeasureLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class WaWaTaskActivity extends BaseActivity {

    /**
     * The first adapter and view show mDayTasks, the second show mOtherTasks.
     */
    private WaWaTaskActivity.TaskAdapter mDayTaskAdapter;
    private WaWaTaskActivity.TaskAdapter mOtherTaskAdapter;
    private ImageView iv_back;
    private MyRecyclerView rv_tasks1;
    private MyRecyclerView rv_tasks2;

    /**
     * Both lists are created once in initList and later only cleared and refilled, never
     * reassigned, so the adapters built on them stay current.
     */
    private ArrayList<Task> mDayTasks;
    private ArrayList<Task> mOtherTasks;
    /**
     * Cache of click listeners keyed by task id, created on first bind and emptied in onDestroy.
     */
    private HashMap<String, TaskClickListener> mTaskListeners;

    /**
     * One shared instance is posted for every refresh. It carries no data, because the subscriber
     * re-reads mDayTasks and mOtherTasks.
     */
    private TaskData taskData = new TaskData();

    /**
     * Starts the activity with a plain intent that carries no extras.
     */
    public static void startFrom(Context context) {
        Intent intent = new Intent(context, WaWaTaskActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wawatask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration is undone in onDestroy, so events posted while the activity lives reach
        // onTaskDataChange.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Builds the lists and adapters that the queryTask callback and onTaskDataChange both rely
        // on.
        initList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume means tasks completed on a screen opened from here show their
        // new state on return.
        queryTask();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_tasks1 = (MyRecyclerView) findViewById(R.id.rv_tasks1);
        rv_tasks2 = (MyRecyclerView) findViewById(R.id.rv_tasks2);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the back button is handled here, and every other id is left to the base class.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Dropping the cached listeners releases the Task objects they hold, and they are
        // inner-class instances that also reference this activity.
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Each section gets its own adapter and auto-measuring linear layout manager. The list
     * instances created here are the ones later cleared and refilled.
     */
    private void initList() {
        mDayTasks = new ArrayList<>();
        mDayTaskAdapter = new WaWaTaskActivity.TaskAdapter(this, mDayTasks);
        rv_tasks1.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_tasks1.setAdapter(mDayTaskAdapter);

        mOtherTasks = new ArrayList<>();
        mOtherTaskAdapter = new WaWaTaskActivity.TaskAdapter(this, mOtherTasks);
        rv_tasks2.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_tasks2.setAdapter(mOtherTaskAdapter);

    }

    /**
     * Shows progress, then requests task-data with no parameters. The progress indicator is
     * dismissed on network failure, on a non-200 code and on a parse error alike.
     */
    private void queryTask() {
        showProgress();
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/task-data?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                dismissProgress();
                // On a network failure the lists keep whatever they held before.
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                try {
                    TaskResponse response = new Gson().fromJson(t, TaskResponse.class);
                    // A null code throws inside the try, so it is reported with the JSON parse
                    // error toast.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Task> list = response.data;
                        // Clearing both lists first means a null or empty data array empties both
                        // sections instead of leaving stale tasks, and the event below still
                        // redraws them.
                        mDayTasks.clear();
                        mOtherTasks.clear();
                        if (list != null && list.size() != 0) {
                            // Example: types "day", "week" and null give a first list of the "day"
                            // task and a second list of "week" and the null-typed task, so each
                            // task lands in exactly one list.
                            mDayTasks.addAll(transDayTask(list));
                            mOtherTasks.addAll(transOtherTask(list));
                        }
                        // The redraw happens in the main-thread subscriber, not in this callback.
                        EventBus.getDefault().post(taskData);
                    } else {
                        // A non-200 code leaves both lists as they were and only shows the message
                        // obtained from getApi_msg.
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Task_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Placed after the try/catch so the progress indicator closes whether parsing
                // succeeded or failed.
                dismissProgress();
            }
        });
    }

    /**
     * Keeps the server's order. Putting the constant first in the comparison makes a null type
     * count as not "day".
     */
    private ArrayList<Task> transDayTask(ArrayList<Task> list) {
        ArrayList<Task> result = new ArrayList<>();
        for (Task t : list) {
            if ("day".equals(t.type)) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Exact complement of transDayTask, so together they cover every task once.
     */
    private ArrayList<Task> transOtherTask(ArrayList<Task> list) {
        ArrayList<Task> result = new ArrayList<>();
        for (Task t : list) {
            if (!"day".equals(t.type)) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Runs on the main thread because notifyDataSetChanged touches views. The event carries
     * nothing, and the adapters redraw from the lists they were built on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskDataChange(TaskData taskList) {
        mDayTaskAdapter.notifyDataSetChanged();
        mOtherTaskAdapter.notifyDataSetChanged();
    }

    /**
     * Plugs into BaseAdapter's hooks: it inflates item_waw_task rows, wraps them in ItemHolder and
     * binds each row from the Task at its position.
     */
    private class TaskAdapter extends BaseAdapter {

        public TaskAdapter(Context context, ArrayList<Task> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_waw_task, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View item, int viewType) {
            return createHolder(parent, item, viewType);
        }

        protected ItemHolder createHolder(ViewGroup parent, View item, int viewType) {
            return new ItemHolder(item);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createViewHolder hands every row an ItemHolder.
            bindHolder((ItemHolder) holder, position);
        }

        protected void bindHolder(ItemHolder holder, int position) {
            Task item = (Task) getItem(position);
            holder.nameView.setText(item.name);
            holder.buttonView.setText(item.btn);
            holder.balanceView.setText(item.money);
            // The action picks the button style. "sign", "h5" and "pay" share the sign style,
            // "tuijian" and "tuijian_add" share the promotion style, and other actions set no
            // style here.
            if ("sign".equals(item.action)) {
                holder.buttonView.setBackgroundResource(R.drawable.selector_wawa_sign);
                holder.buttonView.setTextColor(getResources().getColor(R.color.wawatask_sign));
            } else if ("share".equals(item.action)) {
                holder.buttonView.setBackgroundResource(R.drawable.selector_wawa_share);
                holder.buttonView.setTextColor(getResources().getColor(R.color.wawatask_share));
            } else if ("h5".equals(item.action)) {
                holder.buttonView.setBackgroundResource(R.drawable.selector_wawa_sign);
                holder.buttonView.setTextColor(getResources().getColor(R.color.wawatask_sign));
            } else if ("tuijian".equals(item.action)) {
                holder.buttonView.setBackgroundResource(R.drawable.selector_wawa_tuiguang);
                holder.buttonView.setTextColor(getResources().getColor(R.color.wawatask_tuiguang));
            } else if ("tuijian_add".equals(item.action)) {
                holder.buttonView.setBackgroundResource(R.drawable.selector_wawa_tuiguang);
                holder.buttonView.setTextColor(getResources().getColor(R.color.wawatask_tuiguang));
            } else if ("pay".equals(item.action)) {
                holder.buttonView.setBackgroundResource(R.drawable.selector_wawa_sign);
                holder.buttonView.setTextColor(getResources().getColor(R.color.wawatask_sign));
            }

            ImageLoader.loadSource(getContext(), holder.iconView, ApiEndpoints.resolveImageUrl(item.img));
            // A null or empty icon shows the local ic_balance drawable. Otherwise the remote icon
            // is loaded into the same view.
            if (TextUtils.isEmpty(item.icon)) {
                holder.subIconView.setImageResource(R.drawable.ic_balance);
            } else {
                holder.subIconView.setVisibility(View.VISIBLE);
                ImageLoader.loadSource(getContext(), holder.subIconView, ApiEndpoints.resolveImageUrl(item.icon));
            }
            // Completed tasks get a disabled button. The else branch re-enables it explicitly
            // because recycled rows may still carry a disabled state.
            if (item.isOk()) {
                holder.buttonView.setEnabled(false);
            } else {
                holder.buttonView.setEnabled(true);
            }
            // Listeners are cached by task id. A listener is rebuilt when the bound Task object
            // differs, and its action and url are read from that object.
            holder.buttonView.setOnClickListener(addItemListener(item.id, item));
        }
    }

    /**
     * Looks up the row's views once when the row is inflated, so binding only sets their contents.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        public View lineView;
        public ImageView iconView;
        public TextView buttonView;
        public TextView balanceView;
        public TextView nameView;
        public ImageView subIconView;

        public ItemHolder(View itemView) {
            super(itemView);
            lineView = itemView.findViewById(R.id.line);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            buttonView = (TextView) itemView.findViewById(R.id.tv_btn);
            balanceView = (TextView) itemView.findViewById(R.id.tv_balance);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            subIconView = (ImageView) itemView.findViewById(R.id.iv_icon_1);
        }
    }

    /**
     * Sends the sign request with the user's token. On a 200 code it marks the tasks locally
     * instead of refetching, and failures or other codes are ignored without feedback.
     */
    private void sign() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("type", "sign");
        actionParam.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/sign?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
            }

            @Override
            public void onSuccess(String t) {
                try {
                    SignResponse response = new Gson().fromJson(t, SignResponse.class);
                    if (response.getApi_code().equals("200")) {
                        // Only mDayTasks is searched, so a "sign" task in the other list keeps its
                        // old state until the next queryTask.
                        for (Task task : mDayTasks) {
                            if ("sign".equals(task.action)) {
                                // The Task objects are changed in place, so the redraw below shows
                                // the new state and label without new data.
                                task.isok = "1";
                                task.btn = getResources().getString(R.string.Task_txt_7);
                            }
                        }
                        EventBus.getDefault().post(taskData);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Opens the share screen in mode 3 with the user's nickname and resolved avatar URL.
     */
    private void goshare() {
        Intent shareIntent = new Intent();
        shareIntent.putExtra("mode", 3);
        shareIntent.putExtra("nickname", App.getApp().getUserInfo().nickname);
        shareIntent.putExtra("sharepic", ApiEndpoints.resolveImageUrl(App.getApp().getUserInfo().avatar));
        ShareActivity.startFrom(this, shareIntent);
    }

    /**
     * Holds one Task and reads its action and url only at click time, so changes made in place, as
     * in sign, are seen.
     */
    private class TaskClickListener implements View.OnClickListener {
        private Task task;

        public TaskClickListener(Task task) {
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the same six actions that bindHolder styles, and any other action does
            // nothing.
            if ("sign".equals(task.action)) {
                sign();
            } else if ("share".equals(task.action)) {
                goshare();
            } else if ("h5".equals(task.action)) {
                Intent intent = new Intent();
                intent.putExtra("url", task.url);
                WebActivity.startFrom(WaWaTaskActivity.this, intent);
            } else if ("tuijian".equals(task.action)) {
                MyTuiGuangActivity.startFrom(WaWaTaskActivity.this, null);
            } else if ("tuijian_add".equals(task.action)) {
                EditRecommendActivity.startFrom(WaWaTaskActivity.this, null);
            } else if ("pay".equals(task.action)) {
                MyBalance2Activity.startFrom(WaWaTaskActivity.this, null);
            }
        }
    }

    /**
     * Lazily creates the cache and returns a listener for the id that holds the given Task,
     * replacing the cached one when it holds a different Task.
     */
    private TaskClickListener addItemListener(String id, Task task) {
        if (mTaskListeners == null) {
            mTaskListeners = new HashMap<>();
        }
        TaskClickListener taskClickListener = mTaskListeners.get(id);
        // The check uses reference identity. Example: after a refetch Gson builds new Task
        // objects, so the listener cached for id "5" holds the old object and is replaced, while
        // rebinding the same object reuses it.
        if (taskClickListener == null || taskClickListener.task != task) {
            taskClickListener = new TaskClickListener(task);
            mTaskListeners.put(id, taskClickListener);
        }
        return taskClickListener;
    }

    /**
     * Safe to call before any row was bound, when the cache was never created.
     */
    private void clearItemListener() {
        if (mTaskListeners != null) {
            mTaskListeners.clear();
        }
    }
}
