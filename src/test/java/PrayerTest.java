/*
 * Tests start the Prayer midlet in a windowless MicroEmulator thread before each test, wait for it
 * to reach its main menu, then drive it with key codes. They check static fields of GameCanvas,
 * ItemDialog and ImageLoader, and pixels painted into an off-screen Image. The test and the midlet
 * share those static fields. start resets them, press calls settle after each key, and stop sets
 * state to 0 and joins the thread. Results depend on the shipped data files and on one midlet
 * running at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Задания мидлета на поставляемых данных: Prayer запускается в MicroEmulator без окна
 * (org.microemu.app.Headless), клавиши нажимаются через GameCanvas.keyPressed,
 * экран рисуется через GameCanvas.paint в Image.
 */
public class PrayerTest {
	/**
	 * Raw key codes passed straight to keyPressed; in these tests UP and DOWN move, FIRE selects,
	 * and LEFT and RIGHT act as soft keys or switch pages.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT = -6, RIGHT = -7;
	/**
	 * Only the low 24 bits of a pixel are compared with this, so the alpha that getRGB returns is
	 * ignored.
	 */
	static final int BACKGROUND = 0xeeede9;
	/**
	 * Copy-on-write because the listener adds from emulator threads while a test streams over the
	 * list.
	 */
	static final List<String> messages = new CopyOnWriteArrayList<String>();
	static Thread phone;
	static GameCanvas canvas;

	@BeforeClass
	public static void listen() {
		// Registered once for the class because the listener outlives each midlet run; only the
		// message text is kept.
		Message.addListener((level, title, text, error) -> messages.add(text));
	}

	@Before
	public void start() {
		// статические поля, как у только что запущенной программы
		GameCanvas.state = 1;
		// Static fields survive from the previous test in the same JVM, so they are set back by
		// hand; the empty url lets the site test see that the midlet wrote one.
		GameCanvas.url = "";
		messages.clear();
		// The midlet runs on its own thread because Headless.main does not return until the midlet
		// ends; the test later joins this thread to see that it finished.
		phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "Prayer"}));
		phone.start();
		// Both checks are needed: state can reach 2 before the canvas becomes the current
		// displayable, and the cast on the next line needs the canvas.
		await(() -> GameCanvas.state == 2 && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		// Also waits until the main menu of item 0 is the one loaded.
		settle();
	}

	@After
	public void stop() throws InterruptedException {
		GameCanvas.state = 0;
		// The join is bounded to 5 s so a midlet that does not stop cannot hang the whole run.
		phone.join(5000);
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// Checked only while the condition is false, so a condition that already holds returns
			// at once; otherwise it polls every 5 ms and fails after 5 s.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** ждёт, пока цикл мидлета загрузит нужный файл и нарисует новое состояние */
	static void settle() {
		// Stable when no file is loading and the wait screen is gone. In the main menu item 0 must
		// be loaded, in another file's menu currentItem must have caught up with selectedItem, and
		// on a page the wrapped text must belong to currentIndex.
		await(() -> !GameCanvas.loading && GameCanvas.state != 1
				&& (GameCanvas.state != 2 || ItemDialog.currentItem == 0)
				&& (GameCanvas.state != 3 || ItemDialog.currentItem == GameCanvas.selectedItem)
				&& (GameCanvas.state != 4 || ItemDialog.wrappedPage == ItemDialog.currentIndex));
	}

	static Image press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			// Waiting after each key means the next key acts on a finished state, not on one still
			// loading.
			settle();
		}
		return show();
	}

	static Image show() {
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		// Painting straight into an image makes the pixels independent of the emulator's own
		// screen refresh.
		canvas.paint(screen.getGraphics());
		return screen;
	}

	/** есть ли в прямоугольнике точки не цвета фона */
	static boolean inked(Image screen, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		// Scan length w packs the rectangle row by row, so a 40×10 box reads 400 points and
		// returns on the first one not of the background colour.
		screen.getRGB(rgb, 0, w, x, y, w, h);
		for (int c : rgb) if ((c & 0xffffff) != BACKGROUND) return true;
		return false;
	}

	/** точки первых строк текста страницы */
	static int[] body(Image screen) {
		int[] rgb = new int[canvas.getWidth() * 30];
		// Reads 30 full-width rows starting 15 px down, enough to tell two pages' text apart.
		screen.getRGB(rgb, 0, canvas.getWidth(), 0, 15, canvas.getWidth(), 30);
		return rgb;
	}

	static String menuTitle() {
		return ItemDialog.menuTitles[ItemDialog.currentMenu];
	}

	static String pageTitle() {
		return ItemDialog.textTitles[ItemDialog.currentIndex];
	}

	@Test
	public void startShowsWaitScreenThenMainMenuWithSoftKeyLabels() {
		GameCanvas.state = 1;
		Image wait = show();
		// The wait screen is painted once with state 1, then 2 is put back before any assertion so
		// the midlet loop keeps running its menu.
		GameCanvas.state = 2;
		int w = canvas.getWidth(), h = canvas.getHeight();
		assertTrue("ждите", inked(wait, w / 2 - 20, h - 100, 40, 10));

		Image menu = show();
		assertEquals(240, GameCanvas.sprites.getWidth());
		assertEquals(0, ItemDialog.currentItem);
		assertEquals("Молитвослов", ItemDialog.menuTitles[0]);
		assertEquals("Утренние молитвы", ItemDialog.menuRows[0]);
		assertEquals("выход", ItemDialog.menuLeftLabels[0]);
		assertEquals("справка", ItemDialog.menuRightLabels[0]);
		// Both soft-key labels sit in 30×12 boxes at the bottom, 8 px in from the left and from
		// the right edge.
		assertTrue(inked(menu, 8, h - 12, 30, 12));
		assertTrue(inked(menu, w - 38, h - 12, 30, 12));
	}

	@Test
	public void upAndDownMoveThroughMenuAndScrollItWithArrows() {
		int w = canvas.getWidth();
		Image top = show();
		assertTrue(ItemDialog.visibleLines < 9);
		// The arrow column is 11 px wide, 25 px from the right; the up arrow is sought in the top
		// 40 rows, the down arrow in the next 80.
		assertFalse("стрелка вверх", inked(top, w - 25, 0, 11, 40));
		assertTrue("стрелка вниз", inked(top, w - 25, 40, 11, 80));

		// Eight DOWNs move from row 0 to the last row, 8.
		Image bottom = press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(8, ItemDialog.menuSelected[0]);
		assertEquals(ItemDialog.visibleLines, ItemDialog.menuScroll);
		assertEquals("Выход", ItemDialog.menuRows[8]);
		assertTrue("стрелка вверх", inked(bottom, w - 25, 0, 11, 40));
		assertFalse("стрелка вниз", inked(bottom, w - 25, 40, 11, 80));

		// Going back to row 6 brings the scroll back to 0.
		press(UP, UP);
		assertEquals(6, ItemDialog.menuSelected[0]);
		assertEquals(0, ItemDialog.menuScroll);
	}

	@Test
	public void rowOpensMenuOfAnotherFileAndSoftKeysLeadBackToMainMenu() {
		// Row 4 of the main menu opens the first menu of item 1 and sets state 3.
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(3, GameCanvas.state);
		assertEquals(1, ItemDialog.currentItem);
		assertEquals("Псалтирь", menuTitle());
		assertEquals("Иконы", ItemDialog.menuRows[2]);

		press(DOWN, DOWN, FIRE);
		assertEquals(1, ItemDialog.currentItem);
		assertEquals("Иконы", menuTitle());
		assertEquals("назад", ItemDialog.menuLeftLabels[1]);
		assertEquals("меню", ItemDialog.menuRightLabels[1]);

		// In another file's menus LEFT steps back one menu at a time; the second press returns to
		// the main menu with row 4 still selected.
		press(LEFT);
		assertEquals("Псалтирь", menuTitle());
		press(LEFT);
		assertEquals(2, GameCanvas.state);
		assertEquals(0, ItemDialog.currentItem);
		assertEquals("выбранная строка сохранена", 4, ItemDialog.menuSelected[0]);
	}

	@Test
	public void pageScrollsAndItsKeysRunItsCommands() {
		press(FIRE);
		assertEquals(4, GameCanvas.state);
		assertEquals("Утренняя молитва", pageTitle());
		assertEquals("меню", ItemDialog.textSelectLabels[0]);
		// RIGHT on a page moves to the next page; FIRE then runs the page's select command,
		// leading back to the main menu.
		press(RIGHT);
		assertEquals("Вечерняя молитва", pageTitle());
		press(FIRE);
		assertEquals(2, GameCanvas.state);

		press(DOWN, DOWN, FIRE);
		assertEquals("Правило на весь день", pageTitle());
		int screen = ItemDialog.visibleLines;
		assertTrue(ItemDialog.wrappedCount >= 3 * screen);
		// Each DOWN scrolls a whole screen, so with 7 visible lines two presses give 14 and one UP
		// gives 7.
		press(DOWN, DOWN);
		assertEquals(2 * screen, ItemDialog.wrappedScroll);
		press(UP);
		assertEquals(screen, ItemDialog.wrappedScroll);
		press(FIRE);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void pageOfAnotherFileShowsItsOwnTextAndFireGoesBack() {
		int[] before = body(press(FIRE));
		// Leaves item 0's first page, then opens item 1's menu and its first page; the sampled
		// text must differ.
		press(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
		int[] after = body(press(FIRE));
		assertEquals(4, GameCanvas.state);
		assertEquals(1, ItemDialog.currentItem);
		assertEquals("Кафизма первая", pageTitle());
		assertFalse("текст страницы 0 из itm0.dat", Arrays.equals(before, after));
		assertEquals("назад ведёт в первое меню файла", "301000", ItemDialog.textOnSelect[0]);

		press(RIGHT);
		assertEquals("Кафизма вторая", pageTitle());
		press(FIRE);
		assertEquals(3, GameCanvas.state);
		assertEquals("Псалтирь", menuTitle());
	}

	@Test
	public void leftSoftKeyShowsPagePictureFramedAndAnyKeyHidesIt() {
		// Opens the Иконы menu of item 1, then its first page.
		press(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, FIRE);
		assertEquals("Образ Спасителя", pageTitle());
		assertEquals(90, ItemDialog.textFlags[2]);
		assertEquals(40, ImageLoader.images[0].getWidth());
		assertEquals(50, ImageLoader.images[0].getHeight());
		assertEquals(16, ImageLoader.images[2].getWidth());
		assertNull("не указана в <IMG>", ImageLoader.images[1]);

		Image screen = press(LEFT);
		assertTrue(GameCanvas.showingImage);
		Image picture = ImageLoader.currentImage;
		assertEquals(120, picture.getWidth());
		assertEquals(90, picture.getHeight());
		int[] px = new int[120 * 90];
		picture.getRGB(px, 0, 120, 0, 0, 120, 90);
		// Points are indexed as y·120 + x, so px[20 * 120 + 10] is x 10, y 20.
		assertEquals("рамка образа", 0xb97a40, px[20 * 120 + 10] & 0xffffff);
		assertEquals("золотое поле", 0xf0b418, px[30 * 120 + 15] & 0xffffff);
		assertEquals("крест", 0x404040, px[40 * 120 + 30] & 0xffffff);
		assertEquals("последняя точка образа", 0xb97a40, px[69 * 120 + 49] & 0xffffff);
		assertEquals("свеча", 0xffffff, px[45 * 120 + 88] & 0xffffff);
		assertEquals("прозрачный цвет", 0xe3eff3, px[25 * 120 + 80] & 0xffffff);
		int[] frame = new int[1];
		// One pixel 62 px left of centre, 2 px outside a centred 120-px picture, must have the
		// frame colour.
		screen.getRGB(frame, 0, 1, canvas.getWidth() / 2 - 62, canvas.getHeight() / 2, 1, 1);
		assertEquals(0xb97a40, frame[0] & 0xffffff);

		press(DOWN);
		assertFalse(GameCanvas.showingImage);
		assertEquals(0, ItemDialog.wrappedScroll);

		// Two RIGHTs leave item 1 for a page of item 0, which lists no pictures, so the array is
		// dropped.
		press(RIGHT, RIGHT);
		assertEquals(0, ItemDialog.currentItem);
		assertNull("в itm0.dat нет <IMG>", ImageLoader.images);
	}

	@Test
	public void siteRowEndsMidletAndHandsAddressToPhone() throws InterruptedException {
		press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		phone.join(5000);
		assertFalse(phone.isAlive());
		assertEquals("http://localhost/molitvoslov", GameCanvas.url);
		// Awaited because the message naming the address can arrive after the thread has ended.
		await(() -> messages.stream().anyMatch(m -> m.endsWith("http://localhost/molitvoslov")));
	}

	@Test
	public void exitSoftKeyEndsMidlet() throws InterruptedException {
		// On the main menu LEFT is the exit soft key.
		press(LEFT);
		phone.join(5000);
		assertFalse(phone.isAlive());
		assertEquals(0, GameCanvas.state);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Prayer);
		assertFalse(messages.stream().anyMatch(m -> m.contains("http")));
	}

	@Test
	public void rowNamingMissingPageShowsFirstPage() {
		// Row 5 names a page that does not exist; index 0 is shown instead.
		press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(4, GameCanvas.state);
		assertEquals(0, ItemDialog.currentIndex);
		assertEquals("Утренняя молитва", pageTitle());
	}

	@Test
	public void scrollingStopsAtBothEnds() {
		press(UP);
		assertEquals(0, ItemDialog.menuSelected[0]);
		press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(8, ItemDialog.menuSelected[0]);

		// Six UPs reach row 2, its long page opens, and UP at the top keeps the scroll at 0.
		press(UP, UP, UP, UP, UP, UP, FIRE, UP);
		assertEquals("Правило на весь день", pageTitle());
		assertEquals(0, ItemDialog.wrappedScroll);
		// Twenty DOWNs run past the end; the last screen must still include the final wrapped
		// line.
		for (int i = 0; i < 20; i++) press(DOWN);
		assertTrue(ItemDialog.wrappedScroll <= ItemDialog.wrappedCount);
		assertTrue(ItemDialog.wrappedScroll + ItemDialog.visibleLines > ItemDialog.wrappedCount);
	}
}
