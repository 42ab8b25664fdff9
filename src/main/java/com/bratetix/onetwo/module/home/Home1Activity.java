package com.bratetix.onetwo.module.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.module.found.Found1Activity;
import com.bratetix.onetwo.module.game.GameActivity;
import com.bratetix.onetwo.module.home.near.NearInHome2Fragment;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.Personal1Activity;

import org.greenrobot.eventbus.EventBus;

/**
 * Home tab of the Main1Activity family (home, found, game, personal). Its pages are the followed,
 * hot and nearby live lists, switched by the top titles or by swiping; it opens on the hot list.
 */
public class Home1Activity extends HomeActivity {

    /**
     * MainTag.HOME is posted before the start, so the shell's bottom bar shows the home tab.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.HOME));
        Intent intent = new Intent(context, Home1Activity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home1);
    }

    @Override
    protected BaseFragment newThirdPage() {
        return new NearInHome2Fragment();
    }

    @Override
    protected int thirdTitleId() {
        return R.id.tv_near;
    }

    @Override
    protected void openTab(int id) {
        if (id == R.id.foundLL) {
            Found1Activity.startFrom(this);
        } else if (id == R.id.shopLL) {
            GameActivity.startFrom(this);
        } else {
            Personal1Activity.startFrom(this);
        }
        finish();
    }
}
