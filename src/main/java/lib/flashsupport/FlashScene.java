/*
 * Pairs a player with a playing flag: setAnimation must come before build, play or draw, and until
 * play is called draw paints the player's current frame without advancing it.
 */
package lib.flashsupport;

import android.graphics.Canvas;

import lib.flashsupport.player.BasePlayer;

/**
 * FlashGLView中的一段动画
 */
public class FlashScene {
    private BasePlayer player;
    private boolean playing;

    public FlashScene setAnimation(BasePlayer player) {
        this.player = player;
        return this;
    }

    /**
     * 读入动画用到的图片
     */
    public FlashScene build() {
        player.build();
        return this;
    }

    public FlashScene play() {
        player.start();
        playing = true;
        return this;
    }

    void draw(Canvas canvas, int width, int height, double dt) {
        if (playing) {
            player.advance(dt);
        }
        player.draw(canvas, width, height);
    }
}
