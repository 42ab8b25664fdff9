/*
 * Lists the user's tasks from the server and acts on taps on each task's status button.
 * afterOnCreate builds an empty list and adapter, then queryTask fetches the tasks, refills mTask
 * in place and posts the shared TaskData instance on EventBus. This activity receives that post in
 * onTaskChange on the main thread and redraws the RecyclerView. Tapping a status button opens
 * EditInfoActivity, posts a TaskToLiveEvent and finishes, or calls lingExp, which on success
 * queries the list again. EventBus registration happens in onCreate and is undone in onDestroy,
 * which also drops the cached click listeners.
 */
package com.bratetix.onetwo.module.personal.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.bratetix.onetwo.module.personal.edit.EditInfoActivity;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.task.Task;
import com.bratetix.onetwo.pojo.task.TaskResponse;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.HttpClient.ActionParam;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class MyTaskActivity extends BaseActivity {

    /**
     * Reuses a caller's intent, keeping its extras and replacing only its target class; a null
     * intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyTaskActivity.class);
        } else {
            intent.setClass(context, MyTaskActivity.class);
        }
        context.startActivity(intent);
    }

    private ImageView iv_back;
    private MyRecyclerView rv_tasks;
    /**
     * Same list object handed to TaskAdapter; it is cleared and refilled, never replaced, when
     * tasks reload.
     */
    private ArrayList<Task> mTask;
    private TaskAdapter mAdapter;
    /**
     * Listeners keyed by task id, created lazily by addItemListener and emptied in onDestroy.
     */
    private HashMap<String, TaskClickListener> mTaskClickListeners;
    /**
     * One instance reused for every post; it carries no data and only signals that mTask changed.
     */
    private TaskData taskData = new TaskData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mytask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered ahead of super.onCreate, so the subscription already exists whatever that
        // call runs; queryTask's success posts TaskData, and only onTaskChange turns that post
        // into a redraw.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initList must run before queryTask, since the callback writes into mTask and the event
        // handler uses mAdapter.
        initList();
        queryTask();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_tasks = (MyRecyclerView) findViewById(R.id.rv_tasks);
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
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    private void initList() {
        mTask = new ArrayList<>();
        mAdapter = new TaskAdapter(this, mTask);

        rv_tasks.setLayoutManager(new LinearLayoutManager(this));
        rv_tasks.setAdapter(mAdapter);
    }

    private void queryTask() {
        showProgress();
        // The response is parsed with Gson into TaskResponse; api_code "200" is success, and any
        // other code shows what getApi_msg returns for the Task_tip_1 text.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/task/list?", null, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    TaskResponse response = gson.fromJson(result, TaskResponse.class);
                    // A null result from Gson or a null api_code throws here and lands in the
                    // catch, which shows the parse-error toast; dismissProgress after the
                    // try/catch runs on either path.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Task> list = response.data;
                        // Clearing before the null/empty check means a successful reply with no
                        // tasks empties the screen instead of keeping stale rows.
                        mTask.clear();
                        if (list != null && list.size() != 0) {
                            mTask.addAll(list);
                        }
                        // The redraw goes through EventBus rather than a direct
                        // notifyDataSetChanged call; onTaskChange performs it on the main thread.
                        EventBus.getDefault().post(taskData);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Task_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    /**
     * Receives TaskData from queryTask; any other post of TaskData on the default bus also
     * triggers this redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskChange(TaskData taskData) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the task id to the task/ling endpoint; on code 200 it shows what getApi_msg returns
     * for the Task_tip_2 text and calls queryTask so the list shows the task's new status.
     */
    private void lingExp(String taskid) {
        showProgress();
        ActionParam actionParam = new ActionParam();
        actionParam.put("id", taskid);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/task/ling?", actionParam, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult response = gson.fromJson(result, ResponseResult.class);
                    if (response.getApi_code().equals("200")) {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Task_tip_2)));
                        queryTask();
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Task_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }
        });
    }

    private class TaskAdapter extends BaseAdapter {

        public TaskAdapter(Context context, ArrayList<Task> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_tasklist, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            // createHolder only ever returns TaskViewHolder, which is what lets
            // afterBindViewHolder cast without a check.
            return createHolder(parent, convertView, viewType);
        }

        protected TaskViewHolder createHolder(ViewGroup parent, View convertView, int viewType) {
            return new TaskViewHolder(convertView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            fillHolder((TaskViewHolder) holder, position);
        }

        protected void fillHolder(TaskViewHolder holder, int position) {
            Task task = (Task) getItem(position);
            holder.taskView.setText(task.name);
            holder.statusView.setText(task.btntxt);
            //status: 0 去设置，1 领取，2已完成
            switch (task.status) {
                case 0:
                    holder.statusView.setEnabled(true);
                    break;
                case 1:
                    holder.statusView.setEnabled(true);
                    break;
                case 2:
                    holder.statusView.setEnabled(false);
                    break;
            }
            // The click listener comes from a per-id cache instead of a new object on each bind.
            holder.statusView.setOnClickListener(addItemListener(task.id, task));
        }
    }

    private class TaskViewHolder extends RecyclerView.ViewHolder {
        public TextView taskView;
        public TextView statusView;

        public TaskViewHolder(View itemView) {
            super(itemView);
            taskView = (TextView) itemView.findViewById(R.id.tv_task);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }

    /**
     * Creates the map on first use and keeps one listener per task id. Later calls for the same id
     * return that listener, updated to hold the Task passed in.
     */
    private TaskClickListener addItemListener(String id, Task task) {
        if (mTaskClickListeners == null) {
            mTaskClickListeners = new HashMap<>();
        }

        TaskClickListener listener = mTaskClickListeners.get(id);
        if (listener == null) {
            listener = new TaskClickListener(task);
            mTaskClickListeners.put(id, listener);
        }
        // Set even when the listener already existed: if task 101 was first bound with status 0
        // and a refresh brings it back with status 2, the cached listener now holds status 2 and a
        // tap does nothing.
        listener.task = task;
        return listener;
    }

    private class TaskClickListener implements View.OnClickListener {

        private Task task;

        public TaskClickListener(Task task) {
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            //status: 0 去设置，1 领取，2已完成
            switch (task.status) {
                case 0:
                    //任务ID：101=编辑资料；102=开播
                    if (task.id.equals("101")) {//编辑资料
                        EditInfoActivity.startFrom(MyTaskActivity.this, null);
                    } else if (task.id.equals("102")) {//开播
                        skipToLive();
                    }
                    break;
                case 1:
                    // Claiming is offered only while status is 1; success reloads the list.
                    lingExp(task.id);
                    break;
                case 2:
                    break;
            }
        }
    }

    private void clearItemListener() {
        if (mTaskClickListeners != null) {
            mTaskClickListeners.clear();
        }
    }

    private void skipToLive() {
        // This activity has no subscriber for TaskToLiveEvent, so the post only reaches other
        // subscribers; finish closes the task screen right after.
        EventBus.getDefault().post(new TaskToLiveEvent(TaskToLiveEvent.TASK_TO_PERSONAL));
        finish();
    }
}
