/*
 * Tests drive a MIDPCanvas game inside a headless emulator, reaching its private fields and
 * methods through reflection. One class-level setup starts the host and shares a single canvas,
 * its key-access handle and its enemy array across all tests. Before each test, positions, score,
 * level and end flag are reset, so the tests don't depend on their order. Helpers invoke private
 * methods by name, simulate a key tap and run the blocking end-of-game check on its own thread.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public class MIDPCanvasTest
{
	private static MIDPCanvas game;
	private static GameCanvasKeyAccess keys;
	private static Sprite[] enemy;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// The host starts the Main MIDlet, whose own canvas one test reads; the shared game field
		// is a second, separate canvas.
		Headless.main(new String[] {"--usesystemclassloader", "Main"});
		game = new MIDPCanvas();
		keys = MIDletBridge.getGameCanvasKeyAccess(game);
		enemy = (Sprite[]) field("enemy").get(game);
	}

	@Before
	public void clearTheShip() throws Exception
	{
		// Every threat is parked at y -100, so nothing left by an earlier test touches the ship at
		// (50, 180).
		sprite("ship").setPosition(50, 180);
		enemy[0].setPosition(0, -100);
		enemy[1].setPosition(0, -100);
		sprite("asteroid").setPosition(0, -100);
		sprite("nlo").setPosition(0, -100);
		field("score").set(game, 0);
		field("speedGame").set(game, 1);
		field("gameEnd").set(game, false);
	}

	@Test
	public void startShowsTheCanvasAndRunsTheGame() throws Exception
	{
		MIDPCanvas started = Main.link.midpCanvas;
		assertSame(started, Main.link.display.getCurrent());
		MIDletBridge.getGameCanvasKeyAccess(started).recordKeyPressed(started, Canvas.FIRE);
		Sprite fon = (Sprite) field("mFon2").get(started);
		int y = fon.getY();
		// Polls up to 250 times at 20 ms, about 5 s, and stops as soon as the background sprite
		// moves after FIRE.
		for (int i = 0; i < 250 && fon.getY() == y; i++)
			Thread.sleep(20);
		assertNotEquals(y, fon.getY());
		Main.link.startApp();
		// Without game.mid the canvas still builds, while without cosmos.png the constructor
		// throws, and buildWithout returns that exception.
		assertNotNull(field("ship").get(buildWithout("/game.mid")));
		assertTrue(buildWithout("/cosmos.png") instanceof RuntimeException);
	}

	@Test
	public void musicLoops() throws Exception
	{
		Field players = MIDletBridge.class.getDeclaredField("players");
		players.setAccessible(true);
		Player music = (Player) ((List) players.get(null)).get(0);
		Field sequencer = music.getClass().getDeclaredField("sequencer");
		sequencer.setAccessible(true);
		// After 2.5 s, the first registered player must still be STARTED and its MIDI sequencer
		// still running.
		Thread.sleep(2500);
		assertEquals(Player.STARTED, music.getState());
		assertTrue(((Sequencer) sequencer.get(music)).isRunning());
	}

	@Test
	public void arrowsSteerTheShip() throws Exception
	{
		Sprite ship = sprite("ship");
		press(Canvas.RIGHT);
		// One tap moves the ship 4 pixels, from 50 to 54; at x 0, LEFT leaves it at 0.
		assertEquals(54, ship.getX());
		press(Canvas.LEFT);
		assertEquals(50, ship.getX());
		ship.setPosition(0, 180);
		press(Canvas.LEFT);
		assertEquals(0, ship.getX());
	}

	@Test
	public void enemiesFallAndComeBackAndScore() throws Exception
	{
		Sprite asteroid = sprite("asteroid");
		Sprite nlo = sprite("nlo");
		field("speedGame").set(game, 2);
		enemy[0].setPosition(10, 221);
		enemy[1].setPosition(60, 100);
		asteroid.setPosition(20, 100);
		nlo.setPosition(30, 221);
		// At speed 2, enemy[0] at y 221 restarts at y -40 or above and adds 5 points. enemy[1] and
		// the asteroid fall from 100 to 103, and the nlo at 221 jumps to -500.
		call("updateEnemy");
		assertTrue(enemy[0].getY() <= -40);
		assertEquals(5, field("score").get(game));
		assertEquals(103, enemy[1].getY());
		assertEquals(103, asteroid.getY());
		assertEquals(-500, nlo.getY());
		asteroid.setPosition(20, 221);
		nlo.setPosition(177, 10);
		call("updateEnemy");
		// An asteroid at 221 is sent to -1000, while an nlo at x 177, y 10 ends at x -499, y 13.
		assertEquals(-1000, asteroid.getY());
		assertEquals(-499, nlo.getX());
		assertEquals(13, nlo.getY());
	}

	@Test
	public void levelsRiseAtTheirScores() throws Exception
	{
		// Five points below each mark keep the level at i+1, and the mark itself raises it to i+2;
		// for example, 45 keeps level 1 and 50 gives level 2.
		int[] marks = {50, 100, 300, 500};
		for (int i = 0; i < marks.length; i++)
		{
			field("score").set(game, marks[i] - 5);
			call("checkLevel");
			assertEquals(i + 1, field("speedGame").get(game));
			field("score").set(game, marks[i]);
			call("checkLevel");
			assertEquals(i + 2, field("speedGame").get(game));
		}
		// Two enemies passing at 221 add 5 each, so 45 becomes 55 and the level rises to 2.
		field("score").set(game, 45);
		field("speedGame").set(game, 1);
		enemy[0].setPosition(10, 221);
		enemy[1].setPosition(60, 221);
		call("updateEnemy");
		call("checkLevel");
		assertEquals(2, field("speedGame").get(game));
	}

	@Test
	public void aCrashLosesAfterAKey() throws Exception
	{
		call("checkGameEnd");
		assertEquals(false, field("gameEnd").get(game));
		Sprite[] threats = {enemy[0], enemy[1], sprite("asteroid"), sprite("nlo")};
		for (Sprite threat : threats)
		{
			field("gameEnd").set(game, false);
			// At (60, 190) with frame 1, each threat overlaps the ship at (50, 180).
			threat.setPosition(60, 190);
			threat.setFrame(1);
			assertTrue(endsAfterKey());
			threat.setPosition(0, -100);
		}
	}

	@Test
	public void sevenHundredOnLevelFiveWinsAfterAKey() throws Exception
	{
		field("score").set(game, 700);
		field("speedGame").set(game, 5);
		assertTrue(endsAfterKey());
		// 705 also wins, so the check does not need the score to be exactly 700.
		field("score").set(game, 705);
		field("gameEnd").set(game, false);
		assertTrue(endsAfterKey());
	}

	/**
	 * Renames a classpath resource with a ".away" suffix so the constructor cannot find it, and
	 * restores the name in finally. The resource must be a plain file on disk.
	 */
	private static Object buildWithout(String resource) throws Exception
	{
		File file = new File(MIDPCanvas.class.getResource(resource).toURI());
		File away = new File(file.getPath() + ".away");
		assertTrue(file.renameTo(away));
		try
		{
			return new MIDPCanvas();
		}
		catch (RuntimeException e)
		{
			return e;
		}
		finally
		{
			away.renameTo(file);
		}
	}

	private static Field field(String name) throws Exception
	{
		Field f = MIDPCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Sprite sprite(String name) throws Exception
	{
		return (Sprite) field(name).get(game);
	}

	/**
	 * Invokes every declared method with that name, passing a Graphics from a 1x1 image to those
	 * that take a parameter, and wraps any exception in a RuntimeException.
	 */
	private static void call(String name)
	{
		try
		{
			for (Method m : MIDPCanvas.class.getDeclaredMethods())
				if (m.getName().equals(name))
				{
					m.setAccessible(true);
					m.invoke(game, m.getParameterCount() == 0 ? new Object[0] : new Object[] {Image.createImage(1, 1).getGraphics()});
				}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void press(int action)
	{
		keys.recordKeyPressed(game, action);
		call("checkKeys");
		keys.recordKeyReleased(game, action);
		// Reading the key states clears the latched press, so it cannot reach a later check.
		game.getKeyStates();
	}

	/**
	 * Passes only if checkGameEnd is still blocked with gameEnd false after 2.3 s, then finishes
	 * with gameEnd true once FIRE is pressed.
	 */
	private static boolean endsAfterKey() throws Exception
	{
		Thread end = new Thread(() -> call("checkGameEnd"));
		end.start();
		end.join(2300);
		boolean waited = end.isAlive() && field("gameEnd").get(game).equals(false);
		keys.recordKeyPressed(game, Canvas.FIRE);
		end.join(1000);
		keys.recordKeyReleased(game, Canvas.FIRE);
		game.getKeyStates();
		return waited && field("gameEnd").get(game).equals(true);
	}
}
