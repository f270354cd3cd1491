/*
 * A single-screen dodging game in which the player's ship slides left and right while enemy ships,
 * an asteroid and a saucer fall toward it. The constructor loads the music and images and must
 * finish before play() shows the canvas and starts the game thread. Each pass of run() resets the
 * sprites and counters for one round. It then loops every 20 ms or more through key polling,
 * drawing, scrolling, obstacle movement, level checks and end checks until gameEnd is set. All of
 * these steps work on the sprite fields, score and speedGame held by this object.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MIDPCanvas extends GameCanvas implements Runnable
{
	/**
	 * Runs run(). It is created in the constructor and started by play().
	 */
	private Thread mThread;

	/**
	 * Three copies of one star image start 150 px apart and wrap around to tile the scrolling
	 * background.
	 */
	private Sprite mFon1;
	private Sprite mFon2;
	private Sprite mFon3;
	private Sprite mPlanets;

	private Sprite ship;
	private Sprite asteroid;
	private Sprite nlo;
	private Sprite[] enemy;

	private Random rnd;

	/**
	 * Current level, 1 to 5. Each falling obstacle moves speedGame + 1 px per tick.
	 */
	private int speedGame;
	private int score;
	/**
	 * Set by checkGameEnd. It ends the inner loop of run(), and the outer loop then starts a new
	 * round.
	 */
	private boolean gameEnd;

	public MIDPCanvas()
	{
		// Passing true suppresses key events, so keys are read only by polling getKeyStates().
		super(true);

		setFullScreenMode(true);

		mThread = new Thread(this);

		// Any music failure is swallowed and the game runs silently. A loop count of -1 repeats
		// the tune indefinitely.
		try
		{
			// Включить музыку
			InputStream is = this.getClass().getResourceAsStream("/game.mid");
			Player p = Manager.createPlayer(is, "audio/midi");
			p.realize();
			p.prefetch();
			p.setLoopCount(-1);
			p.start();
		}
		catch (Exception e) {}

		// A missing image becomes a RuntimeException, so the canvas cannot be built without all of
		// them.
		try
		{
			mFon1 = new Sprite(Image.createImage("/cosmos.png"));
			mFon2 = new Sprite(mFon1);
			mFon3 = new Sprite(mFon1);

			mPlanets = new Sprite(Image.createImage("/planets.png"));

			// The 40 px frame width is the bound used in checkKeys and in the ship's start y of
			// getHeight() - 40.
			ship = new Sprite(Image.createImage("/ship.png"), 40, 40);

			enemy = new Sprite[2];
			enemy[0] = new Sprite(Image.createImage("/enemyShip.png"), 27, 36);
			enemy[1] = new Sprite(Image.createImage("/enemyShip.png"), 27, 36);

			asteroid = new Sprite(Image.createImage("/asteroid.png"), 35, 35);
			nlo = new Sprite(Image.createImage("/nlo.png"), 60, 40);

			rnd = new Random();

			speedGame = 1;
			score = 0;
			gameEnd = false;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public void play(Display d)// Запуск потока игры
	{
		d.setCurrent(this);    // Что бы можно было рисовать на Canvas

		// A repeated startApp only re-shows the canvas while the thread is already running.
		if (!mThread.isAlive())
			mThread.start();
	}

	public void run()
	{
		// This loop never exits. Each pass is one round.
		for (;;)
		{

			mFon1.setPosition(0, -150);     // определяем изохбражение неба
			mFon2.setPosition(0, 0);        // определяем изохбражение неба
			mFon3.setPosition(0, 150);      // определяем изохбражение неба
			mPlanets.setPosition(rnd.nextInt(50),-2900);

			ship.setPosition(50, getHeight() - 40);
			// Each frame is repeated three times, so the animation flips every three ticks.
			ship.setFrameSequence(new int[]
								  {0, 0, 0, 1, 1, 1});

			// x runs 0 to width - 29, keeping the 27 px sprite on screen. y is staggered, e.g. for
			// height 320 it runs from -40 to -359.
			enemy[0].setPosition(rnd.nextInt(getWidth() - 28), -40 - rnd.nextInt(getHeight()));
			enemy[0].setFrameSequence(new int[]
									  {0, 0, 0, 1, 1, 1});
			enemy[1].setPosition(rnd.nextInt(getWidth() - 28), -40 - rnd.nextInt(getHeight()));
			enemy[1].setFrameSequence(new int[]
									  {0, 0, 0, 1, 1, 1});

			// Starting 1000 px up delays the asteroid: at level 1 it moves 2 px per tick, so it
			// needs about 500 ticks to reach the top.
			asteroid.setPosition(rnd.nextInt(getWidth() - 35), -1000);
			asteroid.setFrameSequence(new int[]
									  {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7});

			nlo.setPosition(rnd.nextInt(getWidth() - 35), -500);
			nlo.setFrameSequence(new int[]
								 {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});

			gameEnd = false;
			score = 0;
			speedGame = 1;

			while (!gameEnd)
			{
				// Drawing happens before movement, so each frame shows the positions from the
				// previous tick.
				checkKeys();        // опросить клавиши
				draw(getGraphics()); // отрисовать перемещение
				moveFon();
				ship.nextFrame();
				updateEnemy();
				checkLevel();
				// Called after draw, so the end messages are written over the frame already on
				// screen and flushed again.
				checkGameEnd(getGraphics());

				try
				{
					mThread.sleep(20);
				}
				catch (Exception e) {}
			}
		}
	}

	private void draw(Graphics g)
	{
		// определяем цвет окна вывода
		g.setColor(0, 0, 0);
		// рисуем фон черным цветом
		g.fillRect(0, 0, getWidth(), getHeight());

		// отрисовываем фон
		mFon1.paint(g);
		mFon2.paint(g);
		mFon3.paint(g);
		mPlanets.paint(g);

		// отрисовыавем корабль
		ship.paint(g);

		// Враги
		enemy[0].paint(g);
		enemy[1].paint(g);
		asteroid.paint(g);
		nlo.paint(g);

		// Вывод инфы
		g.setColor(0xFFFFFF);
		g.drawString("Очки=" + score + "  Уровень=" + speedGame, 0, 0, Graphics.LEFT | Graphics.TOP);

		flushGraphics();
	}

	private void moveFon()
	{
		mFon1.move(0, 1);
		mFon2.move(0, 1);
		mFon3.move(0, 1);

		mPlanets.move(0, 3);

		// Возврат фона на верх экрана
		if (mFon1.getY() > 300)
			mFon1.setPosition(0, -150);
		if (mFon2.getY() > 300)
			mFon2.setPosition(0, -150);
		if (mFon3.getY() > 300)
			mFon3.setPosition(0, -150);

		// Moving 3 px per tick from -2900, the planets need 1134 ticks to pass 500.
		if (mPlanets.getY() > 500)
			mPlanets.setPosition(rnd.nextInt(50),-2900);
	}

	private void checkKeys()
	{
		int key = getKeyStates();   // get the current key state

		// The switch compares the whole key bitmask, so the ship moves only when LEFT or RIGHT is
		// held alone.
		switch (key)
		{
			case LEFT_PRESSED:
				if (ship.getX() > 0)
					ship.move(-4, 0);
				break;

			case RIGHT_PRESSED:
				if (ship.getX() < getWidth() - 40)
					ship.move(4, 0);
				break;
		}
	}

	private void updateEnemy()
	{

		// An enemy leaving the bottom counts as dodged: it respawns above the screen and adds 5
		// points.
		if (enemy[0].getY() > getHeight())
		{
			// вернуть на верх и изменить x
			enemy[0].setPosition(rnd.nextInt(getWidth() - 28), -40 - rnd.nextInt(getHeight()));
			score = score + 5;
		}
		else
		{
			enemy[0].move(0, speedGame + 1);
			enemy[0].nextFrame();
		}

		if (enemy[1].getY() > getHeight())
		{
			// вернуть на верх и изменить x
			enemy[1].setPosition(rnd.nextInt(getWidth() - 28), -40 - rnd.nextInt(getHeight()));
			score = score + 5;
		}
		else
		{
			enemy[1].move(0, speedGame + 1);
			enemy[1].nextFrame();
		}

		// Передвежение, смена кадра астеройда
		if (asteroid.getY() > getHeight())
			asteroid.setPosition(rnd.nextInt(getWidth() - 35), -1000);
		else
		{
			asteroid.move(0, speedGame + 1);
			asteroid.nextFrame();
		}

		// Передвежение, смена кадра нло
		if (nlo.getX() > getWidth())
			nlo.setPosition(-500, nlo.getY());
		if (nlo.getY() > getHeight())
			nlo.setPosition(nlo.getX(), -500);
		else {
			nlo.move(1, speedGame + 1);
			nlo.nextFrame();
		}
	}

	private void checkLevel()
	{
		// Thresholds of 50, 100, 300 and 500 raise the level one step each, and every level-up
		// freezes the game for 2 s.
		if (score >= 50 && speedGame == 1)
		{
			speedGame++;
			try
			{
				mThread.sleep(2000);
			}
			catch (Exception e) {}
		}

		if (score >= 100 && speedGame == 2)
		{
			speedGame++;
			try
			{
				mThread.sleep(2000);
			}
			catch (Exception e) {}
		}

		if (score >= 300 && speedGame == 3)
		{
			speedGame++;
			try
			{
				mThread.sleep(2000);
			}
			catch (Exception e) {}
		}

		if (score >= 500 && speedGame == 4)
		{
			speedGame++;
			try
			{
				mThread.sleep(2000);
			}
			catch (Exception e) {}
		}
	}

	private void checkGameEnd(Graphics g)
	{
		// проверка прохождения
		if (score >= 700 && speedGame == 5)
		{
			g.setColor(200, 0, 0);
			g.drawString("Игра пройдена.", 30, 20, Graphics.LEFT | Graphics.TOP);
			g.drawString("Нажмите любую клавишу.", 1, 40, Graphics.LEFT | Graphics.TOP);
			flushGraphics();
			try
			{
				mThread.sleep(2000);
			}
			catch (Exception e) {}
			while (getKeyStates() == 0) ; // ожидание нажатия любой кнопки
			gameEnd = true;
		}

		// проверяем столкновение корабля
		if ((ship.collidesWith(enemy[0], true)) || (ship.collidesWith(enemy[1], true)) || (asteroid.collidesWith(ship, true)) || (nlo.collidesWith(ship, true)))
		{
			g.setColor(200, 0, 0);
			g.drawString("Вы проиграли.", 30, 20, Graphics.LEFT | Graphics.TOP);
			g.drawString("Нажмите любую клавишу.", 1, 40, Graphics.LEFT | Graphics.TOP);
			flushGraphics();
			try
			{
				mThread.sleep(2000);
			}
			catch (Exception e) {}
			while (getKeyStates() == 0) ; // ожидание нажатия любой кнопки

			gameEnd = true;
		}

	}
}
