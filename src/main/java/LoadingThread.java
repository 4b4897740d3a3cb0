/*
 * Shows an animated loading screen from a background thread and loads the assets for the chosen
 * stage while it runs. start loads the sprite, decides whether loading is needed and launches the
 * thread. run redraws into Display2.backBuffer and flushes it through the owner canvas while
 * Input.busy is false, sleeping 40 ms per iteration. Ten bar steps make one cycle; the end of the
 * first cycle runs the level loads when pendingLoad is set, and after two cycles run picks the
 * next state and calls stop. elapsed advances by a fixed 100 per iteration rather than by measured
 * time.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class LoadingThread implements Runnable {
	private Thread		thread;
	private Input		owner;
	protected boolean	running;
	private Image		loadingSprite;
	/**
	 * Set by start unless resultCode is 2, and cleared once the loads have run.
	 */
	private boolean		pendingLoad;
	private int			cycles;
	private int			step;
	private long		elapsed;
	private int			textIndex;
	private int			progress;

	public LoadingThread(Input owner) {
		thread = null;
		running = false;
		cycles = 0;
		step = 0;
		elapsed = 0L;
		textIndex = 0;
		progress = 0;
		this.owner = owner;
	}

	public LoadingThread() {
	}

	public final void run() {
		while (running) {
			// While Input.busy is set, nothing is drawn and no counter moves, but the loop still
			// sleeps.
			if (!Input.busy) {
				MainMIDlet.gameState = 1;
				Display2.backBuffer.setColor(3801395);
				Display2.backBuffer.fillRect(0, 0, GameConfig.width, GameConfig.height);
				// elapsed first exceeds 1000 on the 11th iteration (1100), so a step takes 11
				// iterations.
				elapsed += 100L;
				// Screens shorter than 230 use a 160-wide bar. progress reaches 20 over two
				// cycles, giving (20<<3)-1 = 159 pixels inside the box; the taller layout fills
				// 20*9 = 180 of a 180-wide box.
				if (GameConfig.height < 230) {
					Display2.backBuffer.drawImage(loadingSprite, (GameConfig.width >> 1) - 50, GameConfig.height >> 4, 0);
					Display2.sprites.drawAnimatedSprite(12, (GameConfig.width >> 1) - (Display2.sprites.textWidth(12) >> 1) - 10, (GameConfig.height >> 3) + 96 - 5, elapsed);
					Display2.backBuffer.setColor(16777215);
					Display2.backBuffer.drawRect((GameConfig.width >> 1) - 80, (GameConfig.height >> 3) + 96 + 15, 160, 13);
					Display2.backBuffer.setColor(15649879);
					Display2.backBuffer.fillRect((GameConfig.width >> 1) - 80, (GameConfig.height >> 3) + 96 + 15 + 1, (progress << 3) - 1, 12);
					Display2.sprites.drawNumber(textIndex, (GameConfig.width >> 1) + 10, (GameConfig.height >> 3) + 96 + 15 + 15);
					Display2.sprites.drawText((byte)5, (GameConfig.width >> 1) + 10, (GameConfig.height >> 3) + 96 + 15 + 15);
				}
				else {
					Display2.backBuffer.drawImage(loadingSprite, (GameConfig.width >> 1) - 50, GameConfig.height >> 3, 0);
					Display2.sprites.drawAnimatedSprite(12, (GameConfig.width >> 1) - (Display2.sprites.wideTextWidth(12) >> 1) - 10, (GameConfig.height >> 3) + 96 + 15, elapsed);
					Display2.backBuffer.setColor(16777215);
					Display2.backBuffer.drawRect((GameConfig.width >> 1) - 90, (GameConfig.height >> 3) + 96 + 15 + 40, 180, 18);
					Display2.backBuffer.setColor(15649879);
					Display2.backBuffer.fillRect((GameConfig.width >> 1) - 90, (GameConfig.height >> 3) + 96 + 15 + 40 + 1, progress * 9, 17);
					Display2.sprites.drawNumber(textIndex, (GameConfig.width >> 1) + 10, (GameConfig.height >> 3) + 96 + 15 + 40 + 32);
					Display2.sprites.drawText((byte)5, (GameConfig.width >> 1) + 10, (GameConfig.height >> 3) + 96 + 15 + 40 + 32);
				}

				if (step < 10) {
					if (elapsed > 1000L) {
						++step;
						++progress;
						// textIndex gains 5 per step and reaches 100 after both cycles.
						textIndex += 5;
						elapsed = 0L;
					}
				}
				else if (elapsed > 1000L) {
					step = 0;
					elapsed = 0L;
					Tally.count = 0;
					++cycles;
					if (pendingLoad) {
						// The previous stage's resources are released first, but only when
						// waterLayer is set.
						if (Display2.stage.waterLayer != null) {
							Display2.stage.releaseResources();
						}

						// GameScreen.stage picks the level sets. levelStarted adds extra sets, and
						// in stages 4 and 6 it takes the place of loadLevel(-1). Values outside
						// 1..7 load nothing.
						switch (GameScreen.stage) {
						case 1:
							AssetLoader.loadLevel(1);
							AssetLoader.loadLevel(2);
							AssetLoader.loadLevel(3);
							break;
						case 2:
							if (Display2.stage.levelStarted) {
								AssetLoader.loadLevel(1);
								AssetLoader.loadLevel(2);
							}

							AssetLoader.loadLevel(4);
							AssetLoader.loadLevel(5);
							break;
						case 3:
							if (Display2.stage.levelStarted) {
								AssetLoader.loadLevel(2);
							}

							AssetLoader.loadLevel(6);
							AssetLoader.loadLevel(7);
							break;
						case 4:
							if (Display2.stage.levelStarted) {
								AssetLoader.loadLevel(2);
							}
							else {
								AssetLoader.loadLevel(-1);
							}

							AssetLoader.loadLevel(8);
							AssetLoader.loadLevel(5);
							AssetLoader.loadLevel(1);
							break;
						case 5:
							if (Display2.stage.levelStarted) {
								AssetLoader.loadLevel(2);
							}

							AssetLoader.loadLevel(6);
							AssetLoader.loadLevel(9);
							break;
						case 6:
							if (Display2.stage.levelStarted) {
								AssetLoader.loadLevel(2);
							}
							else {
								AssetLoader.loadLevel(-1);
							}

							AssetLoader.loadLevel(10);
							AssetLoader.loadLevel(1);
							break;
						case 7:
							if (Display2.stage.levelStarted) {
								AssetLoader.loadLevel(2);
								AssetLoader.loadLevel(1);
							}

							AssetLoader.loadLevel(11);
						}

						pendingLoad = false;
						// levelStarted is cleared so the next load uses the plain level set.
						Display2.stage.levelStarted = false;
					}
				}

				((GameCanvas)owner).flushGraphics();
				// All counters are reset so that a later start begins with an empty bar.
				if (cycles >= 2) {
					cycles = 0;
					step = 0;
					progress = 0;
					textIndex = 0;
					Tally.count = 0;
					// With resultCode 2, start queued no load; this path resets resultCode and
					// returns to state 1, otherwise state 4 follows.
					if (Display2.stage.resultCode != 2) {
						if (GameConfig.soundEnabled) {
							GameConfig.soundState = 1;
							GameConfig.soundManager.stopMusic();
							GameConfig.soundEnabled = false;
						}

						Input.changeState(4);
					}
					else {
						Display2.stage.resultCode = 0;
						if (GameScreen.returnToMenu) {
							AssetLoader.loadLevel(-1);
							GameScreen.returnToMenu = false;
							GameScreen.reloadLevel = true;
						}

						if (GameConfig.soundEnabled && GameConfig.soundState > 0) {
							GameConfig.soundState = 0;
							GameConfig.soundManager.stopMusic();
							GameConfig.soundEnabled = false;
						}

						Input.changeState(1);
					}

					// Returning here ends the thread; running is also cleared inside stop.
					running = false;
					stop();
					return;
				}
			}

			try {
				// Paces the loop; an interruption is ignored and the loop simply continues.
				Thread.sleep(40L);
			}
			catch (Exception e) {
				;
			}
		}

	}

	/**
	 * Must be called for each loading screen. A failed sprite load is only printed.
	 */
	public final void start() {
		Display2.background.setColor(0);

		try {
			loadingSprite = Image.createImage("/7s_loadingSprite.png");
		}
		catch (Exception e) {
			System.out.println("Error: " + e);
		}

		Display2.lastTime = System.currentTimeMillis();
		running = true;
		// resultCode 2 skips asset loading, but the bar still runs its two cycles.
		if (Display2.stage.resultCode != 2) {
			pendingLoad = true;
		}

		GameConfig.soundManager.preload();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Clears running so the loop exits at its next check, and refreshes lastTime so time measured
	 * from it starts at the end of loading.
	 */
	public final void stop() {
		running = false;
		MainMIDlet.gameState = 0;
		Display2.lastTime = System.currentTimeMillis();
	}
}
