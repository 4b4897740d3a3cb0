/*
 * Runs the opening sequence as a state machine held in state: 0 shows a text panel with two corner
 * icons, 1 and 2 each hold a full-screen image, 4 plays a 3D intro through menuResources with
 * lightning and rain drawn over it, and 5 pages through three story images with a scroller. update
 * turns Input.pressedKeys into fades, animation jumps or a skip. paint draws the current state and
 * makes most state changes once a fade completes. render draws the 3D scene into backBuffer only
 * in state 4. t accumulates deltaTime, is reset on each state change, and times the image holds
 * and the blinking marker.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;

public final class IntroScene extends Display2 {
	private int				state;
	private int				t;
	private Image			loadingImg1;
	private Image			loadingImg2;
	private Image			loadingImg3;
	private Image			loadingImg4;
	private Image			loadingImg5;
	private int				alpha[];
	private int				backImageRgb[];
	private int				fade;
	private boolean			fading;
	private int				page;
	private int[]			x;
	private int[]			x1;
	private int[]			x2;
	private int[]			x3;
	private int[]			dropY;
	private int[]			dropSpeed;
	private int[]			dropColor;
	private boolean[]		dropActive;
	private int				rainLimit;
	private boolean			finished;

	public IntroScene() {
		state = 0;
		t = 0;
		loadingImg1 = null;
		loadingImg2 = null;
		loadingImg3 = null;
		loadingImg4 = null;
		loadingImg5 = null;
		// black overlay colours with rising alpha, one per fade step
		alpha = new int[16];
		// Index 0 stays 0, and only even indices 2 to 14 are read, because fade always moves in
		// steps of 2.
		alpha[1] = 285212672;
		alpha[2] = 570425344;
		alpha[3] = 855638016;
		alpha[4] = 1140850688;
		alpha[5] = 1426063360;
		alpha[6] = 1711276032;
		alpha[7] = 1996488704;
		alpha[8] = -2013265920;
		alpha[9] = -1728053248;
		alpha[10] = -1442840576;
		alpha[11] = -1157627904;
		alpha[12] = -872415232;
		alpha[13] = -587202560;
		alpha[14] = -301989888;
		alpha[15] = -16777216;
		// fade 15 with fading false draws no overlay until a key in state 0 sets fade to 0.
		fade = 15;
		fading = false;
		page = 0;
		// One full screen of a single overlay colour, refilled on every fade step and then blended
		// over the frame.
		backImageRgb = new int[GameConfig.width * GameConfig.height];
		GameConfig.soundManager = new AudioPlayer();
		try {
			loadingImg1 = Image.createImage("/7s_Mobi3D.png");
			loadingImg2 = AssetLoader.resizeImage(Image.createImage("/7s_dev_Logo.png"), GameConfig.width, GameConfig.height);
			// Screens taller than 250 use the story images at their own size; smaller screens get
			// them scaled to 100 by 40.
			if (GameConfig.height > 250) {
				loadingImg3 = Image.createImage("/7s_stroyImage1.png");
				loadingImg4 = Image.createImage("/7s_stroyImage2.png");
				loadingImg5 = Image.createImage("/7s_stroyImage3.png");
			}
			else {
				loadingImg3 = AssetLoader.resizeImage(Image.createImage("/7s_stroyImage1.png"), 100, 40);
				loadingImg4 = AssetLoader.resizeImage(Image.createImage("/7s_stroyImage2.png"), 100, 40);
				loadingImg5 = AssetLoader.resizeImage(Image.createImage("/7s_stroyImage3.png"), 100, 40);
			}
		}
		catch (Exception e) {
			// A failed load is only printed, so the image fields after the failing one stay null.
			System.out.println("Error: " + e);
		}
		camera.setPerspective(61.928F, 0.1F, 2000.0F);
		// menuResources is created once and reused, but setup(0) runs on every construction.
		if (menuResources == null) {
			menuResources = new MenuResources();
		}
		menuResources.setup(0);
		background.setColor(3540229);

		background.setColorClearEnable(true);
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Keys -7 and -22 in state 4 jump MenuResources.animTime to 21700 while it is below 19800,
	 * which is also the limit under which paint shows text 14.
	 */
	public final void handleKey(int key) {
		switch (key) {
		case -7:
		case -22:
			if (state == 4 && MenuResources.animTime < 19800) {
				MenuResources.animTime = 21700;
			}
			break;
		}
	}

	public final void onEnter() {
		StageScreen.init();
	}

	public final void update() {
		t += deltaTime;
		if (state == 4) {
			menuResources.update(0);
		}
		// Input.pressedKeys is cleared at the end, so each press is handled in one update only.
		switch (Input.pressedKeys) {
		case 16:
			// The phase-3 check comes before the phase-2 one, so the press that moves animPhase
			// from 2 to 3 does not also enter state 5; a second press is needed. Entering state 5
			// sets stage.barHeight to 80 for the story scroller.
			if (state == 4) {
				if (menuResources.animPhase == 3) {
					fading = false;
					t = 0;
					stage.barHeight = 80;
					state = 5;
				}
				if (menuResources.animPhase == 2 && menuResources.transform.flags > 1000) {
					MenuResources.animTime = 21700;
					((Object3D)menuResources.transform.node).animate(6400);
					menuResources.animPhase = 3;
				}
			}
			break;
		case 32:
			// Keys 32 and 64 in state 0 both start a fade from 0 that paint turns into state 1; 64
			// also switches music on if sound was off.
			if (state == 0 && !fading) {
				fading = true;
				fade = 0;
				t = 0;
			}
			break;
		case 64:
			if (state == 0 && !fading) {
				if (!GameConfig.soundEnabled) {
					GameConfig.soundEnabled = true;
					GameConfig.soundManager.startMusic();
				}
				fading = true;
				fade = 0;
				t = 0;
			}
			else if (state == 5) {
				menuResources.skipRequested = true;
				finished = true;
			}
			break;
		}
		Input.pressedKeys = 0;
	}

	public final void render() {
		try {
			renderer.bindTarget(backBuffer);
			renderer.clear(background);
			if (state == 4) {
				menuResources.render();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// releaseTarget sits in finally so the binding made above never outlives this call,
			// even when clearing or the 3D render throws.
			renderer.releaseTarget();
		}

	}

	public final void paint() {
		switch (state) {
		case 0:
			StageScreen.drawPanel(stage.rowLeft, stage.rowMid, stage.rowRight, (GameConfig.height >> 1) - 17, 1);
			sprites.drawText(6, (GameConfig.width >> 1) - (sprites.textWidth(6) >> 1), (GameConfig.height >> 1) - 7);
			backBuffer.drawRegion(stage.selectIcons, 18, 0, 18, 18, 0, GameConfig.width - 18, GameConfig.height - 20, 0);
			backBuffer.drawRegion(stage.selectIcons, 0, 0, 18, 18, 0, 0, GameConfig.height - 20, 0);
			// fade runs 0, 2, …, 14 over seven paints; at 14 fadeIn stops adding and the check
			// below moves to state 1.
			if (fading && fade < 15) {
				fadeIn();
			}

			if (fading && fade == 14) {
				state = 1;
				t = 0;
				fading = false;
			}
			break;
		case 1:
			backBuffer.drawImage(loadingImg1, (GameConfig.width >> 1) - (loadingImg1.getWidth() >> 1), (GameConfig.height >> 1) - (loadingImg1.getHeight() >> 1), 0);
			// State 1 is entered with fade 14 and fading false, so fadeOut lightens the overlay
			// through 12, 10, …, 2 and stops at 2. Once t passes 2000, fading is set, fadeIn
			// darkens it through 4 to 14, and the scene moves to state 2.
			if (!fading && fade > 0) {
				fadeOut();
			}
			else if (fading && fade < 15) {
				fadeIn();
			}

			if (t > 2000) {
				fading = true;
			}

			if (fading && fade == 14) {
				state = 2;
				t = 0;
				fading = false;
			}
			break;
		case 2:
			// State 2 repeats the same hold and fade with the second image.
			backBuffer.drawImage(loadingImg2, (GameConfig.width >> 1) - (loadingImg2.getWidth() >> 1), (GameConfig.height >> 1) - (loadingImg2.getHeight() >> 1), 0);
			if (!fading && fade > 0) {
				fadeOut();
			}
			else if (fading && fade < 15) {
				fadeIn();
			}

			if (t > 2000) {
				fading = true;
			}

			if (fading && fade == 14) {
				// set up lightning bolts and rain drops for the 3D intro
				x = new int[GameConfig.height];
				x1 = new int[GameConfig.height];
				x2 = new int[GameConfig.height];
				rainLimit = 0;
				x3 = new int[GameConfig.width << 1];
				dropSpeed = new int[GameConfig.width << 1];
				dropY = new int[GameConfig.width << 1];
				dropColor = new int[GameConfig.width << 1];
				dropActive = new boolean[GameConfig.width << 1];

				int k;
				for (k = 0; k < GameConfig.width << 1; ++k) {
					// Speed falls in 2..9 pixels per frame, x in 0..width-1 and y in 0..height-1.
					// Every drop starts inactive.
					dropSpeed[k] = 2 + Math.abs(GameConfig.random.nextInt() % 8);
					x3[k] = Math.abs(GameConfig.random.nextInt() % GameConfig.width);
					dropY[k] = Math.abs(GameConfig.random.nextInt() % GameConfig.height);
					dropColor[k] = 17 | -(64 + Math.abs(GameConfig.random.nextInt() % 64));
					dropActive[k] = false;
				}

				state = 4;
				t = 0;
				fading = false;
			}
			break;
		case 3:
		default:
			break;
		case 4:
			if (MenuResources.animTime < 19800) {
				sprites.drawText(14, GameConfig.width - sprites.textWidth(14) - 8, GameConfig.height - 17);
			}

			// Once animPhase is 3, the camera and node are animated at fixed times every frame,
			// which holds one pose while the 2D effects are drawn over it. The perspective uses
			// width/height as its aspect.
			if (menuResources.animPhase == 3) {
				MenuResources.animTime = 21700;
				((Object3D)menuResources.introCamera).animate(MenuResources.animTime);
				((Transformable)menuResources.introCamera).getCompositeTransform(menuResources.cameraTransform);
				menuResources.introCamera.setPerspective(60.0F, (float)GameConfig.width / (float)GameConfig.height, 0.1F, 20000.0F);
				renderer.setCamera(menuResources.introCamera, menuResources.cameraTransform);
				((Object3D)menuResources.transform.node).animate(6399);
				// chance falls in 0..99, so lightning appears on about 12 of every 100 frames.
				int chance = Math.abs(GameConfig.random.nextInt() % 100);
				int start;
				int k;
				if (chance < 12) {
					// random lightning: a main bolt and two branches forking at row start
					x[0] = Math.abs(GameConfig.random.nextInt() % GameConfig.width);
					x1[0] = x[0];
					x2[0] = x[0];
					// start lies in 2..height-1, so the branch loops can read row k1-2. k is where
					// the branches end: for height 320, start 100 and a random value of 150, k =
					// 100 + 75 + 1 = 176.
					start = Math.abs(GameConfig.random.nextInt() % (GameConfig.height - 2)) + 2;
					k = start + (Math.abs(GameConfig.random.nextInt() % GameConfig.height) >> 1) + 1;

					int k1;
					for (k1 = 1; k1 < GameConfig.height; ++k1) {
						// The main bolt takes a random walk, moving +1 when the draw is 6..9 (4 in
						// 10) and -1 otherwise.
						x[k1] = x[k1 - 1] + (Math.abs(GameConfig.random.nextInt() % 10) > 5 ? 1 : -1);
						x1[k1] = -1;
						x2[k1] = -1;
					}

					// Both branches begin at the main bolt's x on row start. Row start-1 still
					// holds -1, so for a non-negative x the first step goes right or stays. After
					// that, a branch keeps drifting left-or-stay if its last step went left, and
					// stay-or-right if not.
					x1[start] = x[start];

					for (k1 = start + 1; k1 < GameConfig.height; ++k1) {
						if (x1[k1 - 2] > x1[k1 - 1]) {
							x1[k1] = x1[k1 - 1] + (Math.abs(GameConfig.random.nextInt() % 10) > 5 ? -1 : 0);
						}
						else {
							x1[k1] = x1[k1 - 1] + (Math.abs(GameConfig.random.nextInt() % 10) > 5 ? 0 : 1);
						}
					}

					x2[start] = x[start];

					for (k1 = start + 1; k1 < GameConfig.height; ++k1) {
						if (x2[k1 - 2] > x2[k1 - 1]) {
							x2[k1] = x2[k1 - 1] + (Math.abs(GameConfig.random.nextInt() % 10) > 5 ? -1 : 0);
						}
						else {
							x2[k1] = x2[k1 - 1] + (Math.abs(GameConfig.random.nextInt() % 10) > 5 ? 0 : 1);
						}
					}

					// The branches are cut from row k onward; if k lies past the last row, nothing
					// is cleared.
					for (k1 = k; k1 < GameConfig.height; ++k1) {
						x1[k1] = -1;
						x2[k1] = -1;
					}

					// Each bolt pixel is drawn as two single pixels, one on either side, and
					// positions within 2 pixels of an edge are skipped. Rows holding -1 fail this
					// test, so cut-off branch rows draw nothing.
					for (k1 = 1; k1 < GameConfig.height; ++k1) {
						if (x[k1] >= 2 && x[k1] < GameConfig.width - 2) {
							backBuffer.setColor(-1);
							backBuffer.drawLine(x[k1] - 1, k1, x[k1] - 1, k1);
							backBuffer.drawLine(x[k1] + 1, k1, x[k1] + 1, k1);
						}

						if (x1[k1] >= 2 && x1[k1] < GameConfig.width - 2) {
							backBuffer.setColor(-1);
							backBuffer.drawLine(x1[k1] - 1, k1, x1[k1] - 1, k1);
							backBuffer.drawLine(x1[k1] + 1, k1, x1[k1] + 1, k1);
						}

						if (x2[k1] >= 2 && x2[k1] < GameConfig.width - 2) {
							backBuffer.setColor(-1);
							backBuffer.drawLine(x2[k1] - 1, k1, x2[k1] - 1, k1);
							backBuffer.drawLine(x2[k1] + 1, k1, x2[k1] + 1, k1);
						}
					}
				}

				// rainLimit grows by 2 each frame up to width/2, for example 120 on a 240-wide
				// screen after 60 frames. A drop switches on only when it wraps past the bottom
				// while its index is below rainLimit, so the rain thickens over time.
				rainLimit += 2;
				rainLimit = rainLimit > GameConfig.width >> 1 ? GameConfig.width >> 1 : rainLimit;

				// Even indices move and are drawn as 1 by 3 rectangles; the loop below only moves
				// the odd ones.
				for (k = 0; k < GameConfig.width << 1; k += 2) {
					dropY[k] += dropSpeed[k];
					if (dropY[k] >= GameConfig.height) {
						if (k < rainLimit) {
							dropActive[k] = true;
						}

						dropY[k] = 0;
					}

					if (dropActive[k]) {
						backBuffer.setColor(dropColor[k]);
						backBuffer.fillRect(x3[k], dropY[k], 1, 3);
					}
				}

				for (k = 1; k < GameConfig.width << 1; k += 2) {
					dropY[k] += dropSpeed[k];
					if (dropY[k] >= GameConfig.height) {
						if (k < rainLimit) {
							dropActive[k] = true;
						}

						dropY[k] = 0;
					}
				}

				// Over each 2000 ms of t, the marker and the two texts show during the first
				// second only.
				if (t < 1000) {
					backBuffer.setColor(14073971);
					backBuffer.drawArc((GameConfig.width >> 1) + 16, GameConfig.height - 25 - 4, 25, 25, 0, 360);
					backBuffer.setColor(10878998);
					backBuffer.fillArc((GameConfig.width >> 1) + 17, GameConfig.height - 25 - 3, 23, 23, 0, 360);
					sprites.drawText(9, (GameConfig.width >> 1) - 22 - 5, GameConfig.height - 25 + 2);
					sprites.drawNumber(5, (GameConfig.width >> 1) + 22 + 10, GameConfig.height - 25 + 2);
				}
				else if (t > 2000) {
					t = 0;
				}
			}
			break;
		case 5:
			// Each time stage.barDone is set, page advances 0 to 1 to 2; a barDone on page 2 sets
			// finished instead.
			if (stage.barDone) {
				if (page < 2) {
					++page;
					stage.barDone = false;
				}
				else {
					fading = false;
					t = 0;
					finished = true;
				}
			}

			if (GameConfig.height > 250) {
				// For height 320, y = 160 + 40 + 10 - 18 = 192.
				stage.drawScroller(28 + page, (GameConfig.height >> 1) + (GameConfig.height >> 3) + (GameConfig.height >> 5) - 18, 98, 2, 1);
			}
			else {
				stage.drawScroller(28 + page, (GameConfig.height >> 1) + (GameConfig.height >> 3) + (GameConfig.height >> 5) - 18, 80, 1, 1);
			}

			if (page == 0) {
				backBuffer.drawImage(loadingImg3, (GameConfig.width >> 1) - (loadingImg3.getWidth() >> 1), GameConfig.height >> 2, 0);
			}
			else if (page == 1) {
				backBuffer.drawImage(loadingImg4, (GameConfig.width >> 1) - (loadingImg4.getWidth() >> 1), GameConfig.height >> 2, 0);
			}
			else if (page == 2) {
				backBuffer.drawImage(loadingImg5, (GameConfig.width >> 1) - (loadingImg5.getWidth() >> 1), GameConfig.height >> 2, 0);
			}

			stage.drawTopBar(0);
			sprites.drawText(56 + page, (GameConfig.width >> 1) - (sprites.textWidth(56 + page) >> 1), 12);
			sprites.drawText(14, GameConfig.width - sprites.textWidth(14) - 10, GameConfig.height - 17);
		}

		// finished is checked after the switch, so the last frame is drawn before the buffers are
		// dropped and state 1 begins.
		if (finished) {
			releaseResources();
			Input.changeState(1);
		}

	}

	/**
	 * Lowers fade by 2 only while it is above 2, so it bottoms out at 2. It then fills the whole
	 * buffer with alpha[fade] and draws it with alpha processing over everything painted so far,
	 * at a cost of width*height writes per step.
	 */
	private void fadeOut() {
		int i;
		if (!fading && fade > 2) {
			fade -= 2;

			for (i = 0; i < GameConfig.width * GameConfig.height; ++i) {
				backImageRgb[i] = alpha[fade];
			}

			backBuffer.drawRGB(backImageRgb, 0, GameConfig.width, 0, 0, GameConfig.width, GameConfig.height, true);
		}

	}

	/**
	 * Raises fade by 2 only while it is below 14, so it stops at 14, the value paint waits for
	 * before changing state.
	 */
	private void fadeIn() {
		int i;
		if (fading && fade < 14) {
			fade += 2;

			for (i = 0; i < GameConfig.width * GameConfig.height; ++i) {
				backImageRgb[i] = alpha[fade];
			}

			backBuffer.drawRGB(backImageRgb, 0, GameConfig.width, 0, 0, GameConfig.width, GameConfig.height, true);
		}

	}

	/**
	 * Drops references so the images and arrays can be collected. It also clears
	 * menuResources.transform, which update and paint read in state 4.
	 */
	public final void releaseResources() {
		loadingImg1 = null;
		loadingImg2 = null;
		loadingImg3 = null;
		x = null;
		x1 = null;
		x2 = null;
		x3 = null;
		dropY = null;
		dropSpeed = null;
		dropColor = null;
		dropActive = null;
		alpha = null;
		backImageRgb = null;
		menuResources.transform = null;
	}

	public final void onExit() {
	}
}
