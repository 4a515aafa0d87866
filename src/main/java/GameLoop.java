public final class GameLoop implements Runnable{
	public final void run() {
			GameCanvas.loading = true;
			//первый запуск: загружается начальный файл itm0.dat
			if (GameCanvas.state < 3) {
				// State 1 marks a load in progress; each branch sets the next state afterwards.
				GameCanvas.state = 1;
				ItemDialog.loadItem(0, 0);
				ItemDialog.menuSelected[0] = GameCanvas.mainMenuSelected;
				GameCanvas.state = 2;
			}
			//загрузка файла, выбранного командой меню
			if (GameCanvas.state == 3) {
				GameCanvas.state = 1;
				ItemDialog.loadItem(GameCanvas.selectedItem, 0);
				GameCanvas.state = 3;
			}
			GameCanvas.loading = false;

	}
}
