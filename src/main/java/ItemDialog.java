import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * загрузка, разбор и вывод текстовых страниц и меню из ресурсов /itm*.dat
 */
public class ItemDialog{
	//массив с гипертекстом (меню)
	public static String[] menuTexts=null;
	//массив с выбранными пунктами меню
	public static int[] menuSelected = null;
	//массив с заголовками меню
	public static String[] menuTitles = null;
	//команды, выполняемые при нажатии -6 в меню
	public static String[] menuLeftCommands = null;
	//подписи клавиши -6 в меню (левый нижний угол)
	public static String[] menuLeftLabels = null;
	//команды, выполняемые при нажатии -7 в меню
	public static String[] menuRightCommands = null;
	//подписи клавиши -7 в меню (правый нижний угол)
	public static String[] menuRightLabels = null;
	//количество элементов
	public static int menuCount = 0;
	/** номер обрабатываемого меню */
	public static int currentMenu;
	/** строки меню для вывода */
	public static String[] menuRows = new String[256];
	/** команды пунктов меню (текст до '&') */
	public static String[] menuRowCommands = new String[256];
	/** количество строк текущего меню */
	private static int menuRowCount = 0;
	/** смещение обрабатываемого меню */
	public static int menuScroll = 0;

	/** массив для хранения текстовых страниц */
	public static String[] textBodies=null;
	/** буфер для сохранения загружаемых данных в их первоначальном виде */
	public static String[] textRaw=null;
	/** флаги страниц */
	public static int[] textFlags = null;
	/** заголовки страниц */
	public static String[] textTitles=null;
	/** ссылки */
	public static String[] textLinks = null;
	/** alt-поле страницы */
	public static String[] textAlt=null;
	/** команда страницы для клавиши -5 */
	public static String[] textOnSelect=null;
	/** подпись клавиши -5 на странице */
	public static String[] textSelectLabels=null;
	/** команда страницы для клавиши -7 */
	public static String[] textOnCancel=null;
	/** подпись клавиши -7 на странице */
	public static String[] textCancelLabels=null;
	/** количество страниц в файле */
	public static int textCount;
	/** обработанный текст просмотренной страницы */
	private static String[] wrappedLines = new String[256];
	/**
	 * Holds the index of the last filled line, not a count: a page of 9 lines leaves 8 here.
	 */
	public static int wrappedCount = 0;
	public static int wrappedScroll = 0;
	public static int currentIndex;
	/**
	 * Number of the page whose text is in wrappedLines; 1024 means none, so drawing any other page
	 * number runs wrapText first.
	 */
	public static int wrappedPage = 1024;
	/** количество строк, помещающихся на страницу */
	public static int visibleLines;
	/** номер загруженного файла itm */
	public static int currentItem = 0;

	//обработчик форматирования и вывода элемента на канвас
	public static void drawDialog(Graphics g,int type,int num,Font f, int x, int y, int w, int h, int align) {

		int dy =y;
		//количество строк, помещающихся в область вывода
		visibleLines = h/ f.getHeight();
		switch(type){
			//обработка текстовых страниц
			case 0:
				//если страница не просматривалась, происходит её разбиение на строки
				if(num!=wrappedPage){
					// Line width is counted in characters: w divided by the width of "o", plus 2.
					// E.g. w 230 with a 6-pixel "o" gives 40 characters.
					wrapText(num,w/f.stringWidth("o")+2);
				}
				//проверка, установлено ли начало вывода ниже начальной строки
				if(wrappedScroll>0){
					//рисуется уголок вверху
					g.drawLine(x+w-5,y+3, x+w+5, y+3);
					g.drawLine(x+w-5,y+3,x+w, y-2);
					g.drawLine(x+w,y-2, x+w+5, y+3);
				}
				//проверка, имеется ли возможность вывода строк ниже
				if(wrappedScroll+visibleLines<=wrappedCount){
					//рисуется уголок внизу
					g.drawLine(x+w-5,y+visibleLines*f.getHeight()-2, x+w+5, y+visibleLines*f.getHeight()-2);
					g.drawLine(x+w-5, y+visibleLines*f.getHeight()-2,x+w, y+visibleLines*f.getHeight()+3);
					g.drawLine(x+w,y+visibleLines*f.getHeight()+3, x+w+5, y+visibleLines*f.getHeight()-2);
				}
				//вывод текста с учётом смещения
				for(int i=wrappedScroll;i<wrappedScroll+visibleLines;i++){
					if(i>=wrappedScroll){
						switch(align){
							case 0:
								g.drawString(wrappedLines[i], x, dy,Graphics.LEFT|Graphics.TOP);
								break;
							case 1:
								g.drawString(wrappedLines[i], x+w/2, dy,Graphics.HCENTER|Graphics.TOP);
								break;
							case 2:
								g.drawString(wrappedLines[i], x+w, dy,Graphics.RIGHT|Graphics.TOP);
								break;
						}
						dy+=f.getHeight();
					}
					//если область вывода заполнена - прекращаем вывод
					if(dy>=f.getHeight()*visibleLines+y) break;
				}
			break;
			//обработка для списков
			case 1:
				if(num!=currentMenu) loadMenu(num);
				// Scroll is only raised, to the start of the screen holding the selected row, e.g.
				// row 8 with 7 visible lines gives 8/7*7 = 7.
				if(menuScroll<menuSelected[currentMenu]/visibleLines*visibleLines) menuScroll=menuSelected[currentMenu]/visibleLines*visibleLines;
				if(menuScroll>0){
					g.drawLine(x+w-5,y+3, x+w+5, y+3);
					g.drawLine(x+w-5,y+3,x+w, y-2);
					g.drawLine(x+w,y-2, x+w+5, y+3);
				}
				// The down arrow shows only while some row lies past the window; the page branch
				// does the same test with wrappedCount, the index of its last line.
				if(menuScroll+visibleLines<=menuRowCount){
					g.drawLine(x+w-5,y+visibleLines*f.getHeight()-2, x+w+5, y+visibleLines*f.getHeight()-2);
					g.drawLine(x+w-5, y+visibleLines*f.getHeight()-2,x+w, y+visibleLines*f.getHeight()+3);
					g.drawLine(x+w,y+visibleLines*f.getHeight()+3, x+w+5, y+visibleLines*f.getHeight()-2);
				}
				for(int i=menuScroll;i<menuScroll+visibleLines;i++){
					// Rows of two characters or fewer are skipped and take no screen line.
					if(i>=menuScroll&&menuRows[i].length()>2){
						String s=menuRows[i];
						if(f.stringWidth(s)>w){
							s="";
							// A row wider than w is cut to a prefix plus "...", growing one
							// character at a time from the number of "o" widths in w.
							for(int io=w/f.stringWidth("o");io<menuRows[i].length()&&f.stringWidth(s)<=w-f.stringWidth("o");io++)
								s=menuRows[i].substring(0,io-1)+"...";
						}
						switch(align){
							case 0:
								g.drawString(s, x, dy,Graphics.LEFT|Graphics.TOP);
								// The selected row is drawn a second time one pixel to the left,
								// so it looks bold.
								if(i==menuSelected[num]) g.drawString(s, x-1, dy,Graphics.LEFT|Graphics.TOP);
								break;
							case 1:
								g.drawString(s, x+w/2, dy,Graphics.HCENTER|Graphics.TOP);
								if(i==menuSelected[num]) g.drawString(s, x+w/2-1, dy,Graphics.HCENTER|Graphics.TOP);
								break;
							case 2:
								g.drawString(s, x+w, dy,Graphics.RIGHT|Graphics.TOP);
								if(i==menuSelected[num]) g.drawString(s, x+w-1, dy,Graphics.RIGHT|Graphics.TOP);
								break;
						}
						dy+=f.getHeight();
					}
					if(dy>=f.getHeight()*visibleLines+y) break;
				}
			break;
		}
	}
	//обработчик нажатий
	public static void handleKey(int keyCode, int type) {
		switch(type) {
			case 0:
				if(keyCode==-1) {
					if(wrappedScroll>0) wrappedScroll-=visibleLines;
					break;
				}
				if(keyCode==-2) {
					// Paging down needs at least one line below the window, so the last screen may
					// be partly empty.
					if(wrappedScroll+visibleLines<=wrappedCount) wrappedScroll+=visibleLines;
					break;
				}
				if(keyCode==-5) {
					// Keys -5, -6 and -7 run the page's onSelect, link and onCancel commands.
					handleCommand(textOnSelect[currentIndex]);
					break;
				}
				if(keyCode==-6) {
					handleCommand(textLinks[currentIndex]);
					break;
				}
				if(keyCode==-7) {
					handleCommand(textOnCancel[currentIndex]);
					break;
				}
			break;
			//обработчик для списков
			case 1:
				//движение вверх по меню
				if (keyCode == -1) {
					if (menuSelected[currentMenu] > 0) menuSelected[currentMenu]--;
					else break;
					// Moving above the window scrolls back a whole screen.
					if (menuSelected[currentMenu] < menuScroll) {
						menuScroll -= visibleLines;
						break;
					}
				//движение вниз по меню
				}else if(keyCode==-2) {
					if(menuSelected[currentMenu]<menuRowCount-1) menuSelected[currentMenu]++;
					else break;
					// Moving below the window makes the window start at the selected row;
					// drawDialog does not lower it.
					if (menuSelected[currentMenu] >= menuScroll + visibleLines) {
						menuScroll = menuSelected[currentMenu];
						break;
					}					
				//при нажатии -5 выполняется команда выбранного пункта меню (текст до '&')
				}else if(keyCode==-5) {
					handleCommand(menuRowCommands[menuSelected[currentMenu]]);
					break;
				//при нажатии -6 выполняется команда menuLeftCommands текущего меню
				}else if(keyCode==-6) {
					handleCommand(menuLeftCommands[currentMenu]);
					break;
				//при нажатии -7 выполняется команда menuRightCommands текущего меню
				}else if(keyCode==-7) {
					handleCommand(menuRightCommands[currentMenu]);
					break;
				}
			break;			
		}
	}
	//обработчик содержимого ссылок
	private static void handleCommand(String command){
		// A blank command keeps the zero-filled buffer, so neither check below matches and nothing
		// happens.
		char chars[]=new char[24];
		if(command.length()>0) chars=command.toCharArray();
		//ссылка http: запоминается и открывается платформой после выхода
		if(	chars[0]=='h'&&
			chars[1]=='t'&&
			chars[2]=='t'&&
			chars[3]=='p'&&
			chars[4]==':'){
			if(command.substring(0, 5).intern() == "http:"){
				GameCanvas.url = command;
				// State 0 ends the midlet; emptying the command keeps the six-digit branch from
				// also running.
				GameCanvas.state = 0;
				command="";
			}
		}
		//команда из 6 цифр: состояние, номер файла (2 цифры), номер меню или страницы (3 цифры)
		if(command.length() == 6) {

			// E.g. "401012" gives state 4, file 1, page 12.
			GameCanvas.state = chars[0] - '0';
			GameCanvas.selectedItem = (chars[1] - '0') * 10 + (chars[2] - '0');

			// Other states only set state and selectedItem.
			switch(chars[0] - '0') {
				case 3:
					currentMenu = (chars[3] - '0') * 100 + (chars[4] - '0') * 10 + (chars[5] - '0');
					loadMenu(currentMenu);
				break;
				case 4:
					currentIndex = (chars[3] - '0') * 100 + (chars[4] - '0') * 10 + (chars[5] - '0');
				break;
			}
		}
	}
	//функция для разбиения длинных строк текстовых страниц на отображаемые
	private static void wrapText(int num,int lineWidth) {
		int rowSize=0;
		String word="";
		wrappedCount=0;
		wrappedScroll=0;
		GameCanvas.showingImage=false;
		for (int i = 1; i < 256; i++) wrappedLines[i] = "";
		wrappedLines[ 0 ] = " ";
		char characters[ ] = textBodies[num].toCharArray();
		for(int i = 0; i < textBodies[num].length(); i++){
			if(characters[ i ] == '\n') {
				// On '\n' the pending word closes the current line first, and a new line is then
				// started.
				if(wrappedLines[wrappedCount].length() + word.length() <= lineWidth){
					wrappedLines[wrappedCount] += word;
					word = "";
				}
				if(wrappedLines[wrappedCount].length() + word.length() > lineWidth) {
					wrappedCount ++;
					wrappedLines[wrappedCount] = word;
					word = "";
				}
				characters[ i ] = ' ';
				wrappedCount ++;
			}
			// Words keep their trailing space; a word that doesn't fit opens a new line, and a
			// word longer than lineWidth still gets a line of its own.
			word += characters[ i ];
			if(characters[i]==' '){
				if(wrappedLines[wrappedCount].length() + word.length() <= lineWidth){
					wrappedLines[wrappedCount] += word;
					word = "";
				}
				if(wrappedLines[wrappedCount].length() + word.length() > lineWidth) {
					wrappedCount++;
					wrappedLines[wrappedCount] = word;
					word = "";
				}
			}
		}
		// Flushes the last word, which has no space after it.
		if(wrappedLines[wrappedCount].length() + word.length() <= lineWidth) {
				wrappedLines[wrappedCount] += word;
				word = "";
			}
			if(wrappedLines[wrappedCount].length() + word.length() > lineWidth) {
				wrappedCount++;
				wrappedLines[wrappedCount] = word;
			}
		// Marks this page as wrapped, so drawDialog skips rewrapping until another page is shown.
		currentIndex = num;
		wrappedPage = num;
	}
	/** разбиение строк меню на составляющие */
	public static void loadMenu(int num) {
		String row = "";
		menuRowCount = 0;
		//очищаем строки и команды прежнего меню
		for(int i=0;i<256;i++){
			menuRows[i] = "";
			menuRowCommands[i] = "";
		}
		// Rows end with '\n'; text before '&' is the row's command, the rest its label. E.g.
		// "401012&Morning\n" gives command "401012" and row "Morning". A row without '&' has an
		// empty command, and text after the last '\n' is dropped.
		char[] characters=menuTexts[num].toCharArray();
		for (int i = 0; i < menuTexts[num].length(); i++) {
			row += characters[ i ];
			if (characters[ i ] == '&') {
				menuRowCommands[ menuRowCount ] = row.substring(0, row.length() - 1);
				row = "";
			}
			if (characters[ i ] == '\n') {
				menuRows[ menuRowCount ] = row.substring(0, row.length() - 1);
				row = "";
				menuRowCount++;
			}
		}
		// menuSelected is left as it is, so drawDialog moves the scroll back to the selected row's
		// screen.
		menuScroll = 0;
		currentMenu = num;
	}
	//метод, загружающий файл с содержимым элементов
	//формат файла: метки <TXT>, <MNU> и <IMG>, за которыми следуют блоки данных
	public static void loadItem(int num,int page) {
		int subState = 0;
		int unicode;
		String term="";
		//для удобства работы создана пара буферов
		StringBuffer t=new StringBuffer(),s=new StringBuffer();
		//создаём поток, связываем его с файлом /itm<num>.dat
		DataInputStream dis =new DataInputStream(ItemDialog.class.getResourceAsStream("/itm" + num + ".dat"));
		// A missing resource gives a null stream, so the first read throws and is caught below;
		// the menu and page state after the catch is still reset.
		try {
			//читаем до конца файла
			while ((unicode = dis.read()) != -1) {
				//собираем метку
				term += ( char ) unicode;
					//отбрасываем всё до '<'
				  if(term.indexOf("<") > 0) term = term.substring(term.indexOf("<"));
					//если слово равно <TXT>, то включаем обработчик страниц
				  if (term.intern() == "<TXT>")subState=1;
					//если слово <MNU>, то включаем обработчик пунктов меню
				  if (term.intern() == "<MNU>")subState=2;
				  // term is kept from its first '<' on, and a tag matches only when the whole of
				  // term equals it.
				  if (term.intern() == "<IMG>")subState=3;
				//обработка в зависимости от состояния
				  switch (subState) {
					// Image bytes collect in t and reach ImageLoader only after the whole file is
					// read. Each page record clears t, so this block has to come after <TXT>.
					case 3:
								//читаем размер блока изображений
								unicode=dis.read();
								// Two-byte little-endian count, then count*2 bytes; e.g. bytes 3,
								// 1 give 259, and 518 bytes follow. The count bytes also go into
								// t.
								t.append((char)unicode);
								int alen=unicode; unicode=dis.read();
								t.append((char)unicode);
								alen+=unicode*256;
								//и копируем данные в буфер
								for(int i=0;i<alen*2;i++) {
									t.append((char)dis.read());
								}
								//сбрасываем состояние
								term = "";
								subState = 0;
								continue;
					//состояние "текст"
					case 1:
						//создаём необходимое количество отведённых место для хранения тела сообщения
						unicode=dis.read() + dis.read()*256;
						// Little-endian page count. The arrays are replaced only when it differs
						// from the previous file's count; each page read below resets its own
						// fields.
						if(textCount!=unicode) {
							textBodies=new String[unicode];
							textTitles=new String[unicode];
							textLinks=new String[unicode];
							textAlt=new String[unicode];
							textRaw=new String[unicode];
							textOnSelect=new String[unicode];
							textSelectLabels=new String[unicode];
							textOnCancel=new String[unicode];
							textCancelLabels=new String[unicode];
							textFlags=new int[unicode];
							textCount=unicode;
						}
						while ((unicode = dis.read()) != -1) {
							term = "" + ( char ) unicode;
							//номер страницы
							int pageId = unicode;
							 unicode = dis.read();
							term+=( char ) unicode;
							pageId += unicode * 256;
							//если текущий номер страницы превышает заложенное количество - выходим
							if(pageId>textCount) {
								subState=0;
								break;
							}
							textBodies[pageId]="";
							textTitles[pageId]="";
							textLinks[pageId]="";
							textAlt[pageId]="";
							textFlags[pageId]=0;
							textOnSelect[pageId]="";
							textSelectLabels[pageId]="";
							textOnCancel[pageId]="";
							textCancelLabels[pageId]="";
							textRaw[pageId]="";
							//флаг
							for(int flagPos=0;flagPos<6;flagPos++) {
								unicode=dis.read();
								// The header is 6 bytes, and byte 1 holds the page flags. Byte 5
								// gives how many 5-byte groups follow, e.g. 2 gives 10 more bytes;
								// all of them are kept in textRaw.
								if(flagPos==1) textFlags[pageId]=unicode;
								t.append((char)unicode);
							}
							for(int layoutPos=0;layoutPos<unicode*5;layoutPos++) {
								t.append((char)dis.read());
							}
							textRaw[pageId]=t.toString();
							t.setLength(0);
							//собственно тело
							int length = dis.read() + dis.read()*256;
							int field=0;
							s.setLength(0);
							// The length counts raw bytes, separators included.
							for (int i = 0; i < length; i++) {
								//поля разделены символом '|'
								if((unicode = dis.read())=='|') {
									// Fields in order: title, link, alt, onSelect, select label,
									// onCancel, cancel label; what follows the last '|' is the
									// body. Text that comes after the seventh '|' and before
									// another '|' is dropped.
									switch(field) {
										//идёт заполнение заголовка
										case 0:
											textTitles[pageId]=s.toString();break;
										//идёт заполнение ссылок
										case 1:
											textLinks[pageId]=s.toString();break;
										//идёт заполнение алтов
										case 2:
											textAlt[pageId]=s.toString();break;
										case 3:
											textOnSelect[pageId]=s.toString();break;
										case 4:
											textSelectLabels[pageId]=s.toString();break;
										case 5:
											textOnCancel[pageId]=s.toString();break;
										case 6:
											textCancelLabels[pageId]=s.toString();break;
									}
									field++;
									s.setLength(0);									
								}else {
									//проверка на русскость значка, если в этом диапазоне просто прибавляем смещение
									if(unicode>=0x00C0&&unicode<=0x00FF) unicode+=0x0410-0x00C0;
									// Bytes 0xC0..0xFF become U+0410..U+044F, e.g. 0xC0 gives 'А'
									// and 0xFF gives 'я'; other bytes are kept as Latin-1
									// characters.
									s.append((char)unicode);
								}

							}
							textBodies[pageId]=s.toString();

						}
					continue;
					//состояние "меню"
					case 2:
						//создаём количество массивов для хранения меню, содержащих необходимое количество ячеек
						unicode=dis.read() + dis.read()*256;
						// Same layout as the pages: a count, then records until an id above the
						// count.
						if(menuCount!=unicode) {
							menuTexts=new String[unicode];
							menuSelected=new int[unicode];
							menuTitles=new String[unicode];
							menuRightLabels=new String[unicode];
							menuLeftCommands=new String[unicode];
							menuLeftLabels=new String[unicode];
							menuRightCommands=new String[unicode];
							menuCount=unicode;
						}
						while ((unicode = dis.read()) != -1) {
							term = "" + ( char ) unicode;
							//номер меню
							int menuId = unicode;
							 unicode = dis.read();
							term += ( char ) unicode;
							menuId += unicode * 256;
							if(menuId>menuCount) {
								subState=0;
								break;
							}
							//выбранный пункт меню и длина содержимого
							menuSelected[menuId]=dis.read();
							// The selected row comes from the file. The fields are title, left
							// command, left label, right command, right label, then the rows text.
							int length = dis.read() + dis.read()*256;
							menuTexts[menuId]="";
							menuTitles[menuId]="";
							menuLeftCommands[menuId]="";
							menuLeftLabels[menuId]="";
							menuRightCommands[menuId]="";
							menuRightLabels[menuId]="";
							int field=0;
							s.setLength(0);
							for (int i = 0; i < length; i++) {
								if((unicode = dis.read())=='|') {
									switch(field) {
										case 0:
											menuTitles[menuId]=s.toString();break;
										case 1:
											menuLeftCommands[menuId]=s.toString();break;
										case 2:
											menuLeftLabels[menuId]=s.toString();break;
										case 3:
											menuRightCommands[menuId]=s.toString();break;
										case 4:
											menuRightLabels[menuId]=s.toString();break;
									}
									field++;
									s.setLength(0);									
								}else {
									if(unicode>=0x00C0&&unicode<=0x00FF) unicode+=0x0410-0x00C0;
									s.append((char)unicode);
								}
							}
							menuTexts[menuId]=s.toString();
						}
					continue;
				}
			}
			dis.close();
		} catch(Exception e) {
			System.err.println("ERROR /itm.dat " + e);
		}
		// A block counting zero images leaves only its 2 count bytes in t, and is treated as
		// having no images.
		if(t.length()>2)	ImageLoader.loadImages(t.toString());
		else ImageLoader.images=null;
		currentItem=num;
		loadMenu(page);
		currentMenu=page;
		currentIndex=0;
		//страницы нового файла разбиваются на строки заново
		wrappedPage=1024;
	}
}
