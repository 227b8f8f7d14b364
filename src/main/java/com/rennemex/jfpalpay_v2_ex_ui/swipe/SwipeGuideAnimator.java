/*
 * Builds a full-size FrameLayout that guides a card swipe, either as a looping frame-by-frame
 * animation or as stacked image layers that are animated step by step. In the layered mode a
 * global-layout listener calls start once the images have real sizes. start derives a step size
 * from the progress layer's height and schedules a daemon Timer that, every period, adds to
 * elapsedTime and posts a message to uiHandler. The handler toggles the scan layer's visibility at
 * fixed time points and calls updateLayout, which grows the progress layer, moves and resizes the
 * scan layer through its phases, and calls reset(false) once the progress layer reaches full
 * height.
 */
package com.rennemex.jfpalpay_v2_ex_ui.swipe;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rennemex.jfpalpay_v2_ui.util.ResourceIdResolver;

import java.util.Timer;
import java.util.TimerTask;

public final class SwipeGuideAnimator {
	private GuideView guideView = null;
	private Timer timer;
	private TimerTask timerTask;
	private ImageView progressImage;
	private ImageView scanImage;
	private int stepCount = 0; // 第几次
	private float containerHeight; // 布局高度
	private float wrapThreshold = 0;// 换行阀值
	private float wrapWidth = 0; // 换行后的宽度
	private float progressHeight = 0; // 进度条高度
	private float scanHeight; // 扫描条高度
	private float stepSize; // 步长高度
	private float phaseOffset = 0.0f;// 当前阶段动画执行的距离
	private boolean reversing = false; // 是否是逆向动画
	private boolean secondPhaseStarted = false; // 是否是第二阶段
	private boolean firstPhaseDone = false;
	private boolean needsScaleSetup = true;
	/**
	 * totalDuration and period hold the values passed to start; elapsedTime grows by period on the
	 * timer thread and goes back to 0 in the handler at loopTime or in reset.
	 */
	private long totalDuration = 0;
	private long period = 0;
	private long elapsedTime = 0;
	private boolean showSet = false;
	private boolean hideSet = false;
	// 时间节点
	private long showTime = 0;
	private long hideTime = 0;
	private long loopTime = 0;

	// 动画帧
	final class GuideView extends FrameLayout {
		private int topMargin = 0;
		// 动画分帧时，图层使用
		public ImageView[] frameViews = null;

		/**
		 * frameAnim true stacks the images as layers driven by start; false plays them as one
		 * looping AnimationDrawable. topMargin is stored first because both builders read it.
		 */
		public GuideView(Context context, int topMargin, String[] images,
				boolean frameAnim) {
			super(context);
			this.topMargin = topMargin;

			if (!frameAnim) {
				buildFrameAnimation(context, images);
			} else {
				buildLayeredImages(context, images);
			}
		}

		/*
		 * 构建动画帧图片，起到动画帧作用
		 * 每张图片叠放显示，第二张图片作为进度条，第三张图片作为扫描条，最后一张图片初始不可见。
		 */

		private void buildLayeredImages(Context context, String[] names) {
			// With no names the view stays empty and no animation is started.
			if (names == null)
				return;

			// set parent layout params
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.topMargin = topMargin;

			setLayoutParams(layoutParams);

			int frameHeight = 0;

			try {
				// set child layout param
				FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				childParams.gravity = Gravity.CENTER_HORIZONTAL; // 水平居中
				childParams.topMargin = topMargin;

				frameViews = new ImageView[names.length];
				// Each image sits in its own vertical LinearLayout, and the containers overlap
				// inside this FrameLayout; only the last image starts hidden.
				for (int i = 0; i < names.length; i++) {
					// decode image resource to bitmap
					BitmapDrawable bd = new BitmapDrawable(getResources(),
							BitmapFactory.decodeResource(getResources(),
									ResourceIdResolver.getDrawableId(context, names[i])));
					frameHeight = (frameHeight <= 0) ? bd.getIntrinsicHeight()
							: frameHeight;

					// create stack view and insert image bitmaps
					LinearLayout container = new LinearLayout(context);
					container.setOrientation(LinearLayout.VERTICAL);
					container.setGravity(Gravity.CENTER_HORIZONTAL); // 水平居中

					ImageView imageView = new ImageView(context);
					imageView.setLayoutParams(childParams);
					imageView.setImageDrawable(bd);
					imageView
							.setVisibility((i == (names.length - 1) ? View.INVISIBLE
									: View.VISIBLE));
					container.addView(imageView);
					this.addView(container);

					frameViews[i] = imageView;
				}

				if (frameViews != null && frameViews.length > 0) {
					// Runs after layout so getHeight returns the laid-out size that start needs;
					// it removes itself first so start fires once. start uses the second and third
					// layers, so this mode needs at least three image names.
					getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							ResourceIdResolver.removeOnGlobalLayoutListener(GuideView.this.getViewTreeObserver(), this);

							// 动画在这里被执行
							start(frameViews[1], frameViews[2], 5000, 30, 0);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/*
		 * 构建逐帧动画，每帧200毫秒，循环播放。
		 */

		private void buildFrameAnimation(Context context, String[] images) {
			// set parent layout params
			setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			try {
				Drawable[] res = new Drawable[images.length];
				for (int i = 0; i < images.length; i++)
					res[i] = getResources().getDrawable(
							ResourceIdResolver.getDrawableId(context, images[i]));

				// 创建动画序列
				AnimationDrawable animationDrawable = new AnimationDrawable();
				animationDrawable.setOneShot(false);
				for (int i = 0; i < res.length; i++)
					animationDrawable.addFrame(res[i], 200);

				// A single frame is shown as a still image without starting the animation.
				if (res.length > 1)
					animationDrawable.start();

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				params.topMargin = topMargin;

				/*
				 * 在视图上创建动画序列
				 */
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(params);
				imageView.setImageDrawable(animationDrawable);

				super.addView(imageView);// 创建视图
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handler消息处理
	 */
	Handler uiHandler = new Handler(Looper.myLooper()) {
		// Runs on the looper of the thread that created this animator; the timer task posts 0xA100
		// once per period.
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 0xA100: {
					// The progress layer switches to MATRIX scaling on the first tick after each
					// reset, so its image is not rescaled as its height grows.
					if (needsScaleSetup) {
						progressImage.setScaleType(ImageView.ScaleType.MATRIX);
						needsScaleSetup = false;
					}

					/// 根据时间值设置循环动画
					if(elapsedTime >= showTime && !showSet) {
						// Only one branch of this chain acts per tick. With duration 5000 and
						// speed 30 the scan layer shows at 450 ms, hides at 4550 ms, and at 4980
						// ms elapsedTime wraps to 0 and both flags clear for the next cycle.
						showSet = true;
						scanImage.setVisibility(View.VISIBLE);
					}
					else if(elapsedTime >= hideTime && !hideSet) {
						hideSet = true;
						scanImage.setVisibility(View.INVISIBLE);
					}
					else if(elapsedTime >= loopTime) {
						elapsedTime = 0;
						showSet = false;
						hideSet = false;
					}

					updateLayout();

					break;
				}

				case 0xA101: {
					scanImage.setVisibility(View.VISIBLE);
					break;
				}

				case 0xA102: {
					scanImage.setVisibility(View.INVISIBLE);
					break;
				}
			}
		};
	};

	/**
	 * Advances the layered animation by one step per tick. The progress height grows by stepSize;
	 * the scan width first widens, then narrows after a quarter of the height, and in the second
	 * phase shrinks as stepCount rises.
	 */
	private void updateLayout() {
		//向上移动的动画
		ViewGroup.MarginLayoutParams progressParams = (ViewGroup.MarginLayoutParams) progressImage
				.getLayoutParams();
		ViewGroup.MarginLayoutParams scanParams = (ViewGroup.MarginLayoutParams) scanImage
				.getLayoutParams();

		progressParams.height = 0;
		progressParams.height += progressHeight;
		scanParams.topMargin = 0;
		// Puts the scan layer's vertical centre on the top edge of the progress layer, whose
		// height is the float progressHeight truncated to an int.
		scanParams.topMargin = progressParams.height - ((int) scanHeight / 2);

		// 根据当前阶段计算扫描条宽度
		scanParams.width = 0;
		// Example with height 400 and stepSize about 2.41: phaseOffset reaches the quarter (100)
		// at tick 42 and the half (200) at tick 83, and progressHeight reaches 400 at tick 166,
		// where reset clears everything.
		if (!firstPhaseDone) {

			if (!reversing) {
				scanParams.width += (phaseOffset * 2 + (stepCount + 4)
						* stepSize);
			} else {
				scanParams.width += (phaseOffset * 2 + stepCount * stepSize);

				if (scanParams.width >= containerHeight - wrapThreshold) { // 是否超过换行阀值
					if (wrapWidth == 0)
						wrapWidth = scanParams.width;

					// Once the width reaches height minus wrapThreshold it stays at the first
					// width that did so.
					scanParams.width = 0;
					scanParams.width += wrapWidth;
				}
			}
		} else {

			// Second phase: stepCount rises by two per tick past the quarter mark, so this width
			// shrinks until it wraps to wrapWidth.
			scanParams.width += (containerHeight - stepSize - stepCount
					* stepSize);

			// 是否从新设置初始值
			if (scanParams.width >= containerHeight - wrapThreshold) {
				scanParams.width = 0;
				scanParams.width += wrapWidth;
			}
		}
		phaseOffset += stepSize;
		progressHeight += stepSize;
		stepCount++;

		// 进度条到顶后重置
		if (progressHeight >= containerHeight) {
			// Passing false keeps the timer running, so the next tick starts the cycle again from
			// zero.
			reset(false);
		}

		// Clearing phaseOffset here means the quarter checks below count from the start of the
		// second phase.
		if (phaseOffset >= (containerHeight / 2.0f)) { // 判断是否已经达到第1阶段的一半
			phaseOffset = 0.0f;
			firstPhaseDone = true; // 标记下阶段
			reversing = false;
			secondPhaseStarted = true;
		}

		if (phaseOffset >= (containerHeight / 4.0f)) { // 判断是否已经达到四分之一
			if (!secondPhaseStarted) {
				reversing = true;
				// Together with the increment above, stepCount falls by one per tick during the
				// reversing part of the first phase.
				stepCount -= 2;
			}
		}
		if (phaseOffset >= (containerHeight / 4.0f)) { // 判断是否已经达到四分之一
			if (secondPhaseStarted) {
				stepCount++;
			}
		}

		// The new margins and sizes only take effect after a layout pass.
		scanImage.requestLayout();
		progressImage.requestLayout();
	}

	/*
	 * 创建动画帧
	 * 
	 * @param frameAnim：是否是动画帧方式进行创建 true：动画帧方式创建 false：动画创建
	 */

	public FrameLayout createGuideView(Context context, final int topMargin,
			final String[] images, boolean frameAnim) {
		// Returns null when context is null; otherwise the new view replaces any view held before.
		GuideView created = null;
		if (context != null) {
			if (this.guideView != null)
				this.guideView = null;

			this.guideView = new GuideView(context, topMargin, images,
					frameAnim);
			created = this.guideView;
		}

		return created;
	}

	public FrameLayout createGuideViewSafely(Context context, String[] images,
			boolean frameAnim) {
		FrameLayout layout = null;

		try {
			// Uses no top margin and returns null instead of throwing when creation fails.
			layout = createGuideView(context, 0, images, frameAnim);
		} catch (Exception e) {
		}

		return layout;
	}

	// 停止动画
	public void stop() {
		reset(true);
	}

	// 开始动画，speed为每次刷新的间隔(毫秒)，delay为首次执行前的延时
	public void start(ImageView progressImage, ImageView scanImage,
			long duration, long speed, long delay) {
		// Cancels any running timer first, so each start creates a fresh Timer and TimerTask.
		stop();

		this.progressImage = progressImage;
		this.scanImage = scanImage;
		this.totalDuration = duration;
		this.period = speed;
		// Must run after layout: the progress layer's height is the distance the animation covers.
		containerHeight = progressImage.getHeight();
		// speed must be non-zero, since it divides the duration. With 5000 and 30 the divider is
		// 166 and each tick moves height/166.
		long divider = totalDuration / period;
		this.stepSize = (containerHeight / divider);
		// 换行阀值为12步的长度
		this.wrapThreshold = (this.stepSize * 12);
		if (scanImage != null)
			this.scanHeight = scanImage.getHeight();
		// 扫描条显示、隐藏及循环的时间节点
		this.showTime = ((period * 15));
		this.hideTime = ((totalDuration - showTime));
		this.loopTime = ((totalDuration - (totalDuration % period)));

		// 定时刷新
		if (timer == null)
			timer = new Timer(true);
		if (timerTask == null)
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// elapsedTime is updated on the timer thread, and the handler reads it when
					// the message arrives.
					elapsedTime += period;
					uiHandler.sendEmptyMessage(0xA100);
				}
			};

		if (timer != null && timerTask != null)
			timer.schedule(timerTask, delay, speed);
	}

	// 重置动画
	public void reset(boolean resetTimer) {
			// A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped and
			// start builds new ones.
			if (resetTimer) {
						if (timer != null) {
								timer.cancel();
								timer = null;
							}

						if (timerTask != null) {
									timerTask.cancel();
									timerTask = null;
							}
			}

			// Returns every phase counter and flag to its starting value, so the next tick lays
			// out the first step again.
			stepCount = 0;
			reversing = false;
			secondPhaseStarted = false;
			wrapWidth = 0;
			progressHeight = 0;
			needsScaleSetup = true;
			elapsedTime = 0;
			phaseOffset = 0.0f;
			showSet = false;
			hideSet = false;

						/* first stage */
			firstPhaseDone = false;
	}
}
