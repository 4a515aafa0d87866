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
	public static String[] menuArgs = null;
	//второе поле меню, только сохраняется
	public static String[] menuNotes = null;
	//команды, выполняемые при нажатии -7 в меню
	public static String[] menuActions = null;
	//последнее поле меню
	public static String[] menuHints = null;
	//количество элементов
	public static int menuCount = 0;
	/** номер обрабатываемого меню */
	public static int currentMenu;
	/** строки меню для вывода */
	public static String[] menuRows = new String[256];
	/** команды пунктов меню (текст до '&') */
	public static String[] menuCells = new String[256];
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
	/** команда страницы ENTER */
	public static String[] textOnEnter=null;
	/** команда страницы для клавиши -7 */
	public static String[] textOnCancel=null;
	/** команда страницы HELP */
	public static String[] textOnHelp=null;
	/** количество страниц в файле */
	public static int textCount;
	/** обработанный текст просмотренной страницы */
	private static String[] wrappedLines = new String[256];
	public static int wrappedCount = 0;
	public static int wrappedScroll = 0;
	public static int currentIndex;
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
				if(menuScroll<menuSelected[currentMenu]/visibleLines*visibleLines) menuScroll=menuSelected[currentMenu]/visibleLines*visibleLines;
				if(menuScroll>0){
					g.drawLine(x+w-5,y+3, x+w+5, y+3);
					g.drawLine(x+w-5,y+3,x+w, y-2);
					g.drawLine(x+w,y-2, x+w+5, y+3);
				}
				if(menuScroll+visibleLines<=menuRowCount){
					g.drawLine(x+w-5,y+visibleLines*f.getHeight()-2, x+w+5, y+visibleLines*f.getHeight()-2);
					g.drawLine(x+w-5, y+visibleLines*f.getHeight()-2,x+w, y+visibleLines*f.getHeight()+3);
					g.drawLine(x+w,y+visibleLines*f.getHeight()+3, x+w+5, y+visibleLines*f.getHeight()-2);
				}
				for(int i=menuScroll;i<menuScroll+visibleLines;i++){
					if(i>=menuScroll&&menuRows[i].length()>2){
						String s=menuRows[i];
						if(f.stringWidth(s)>w){
							s="";
							for(int io=w/f.stringWidth("o");io<menuRows[i].length()&&f.stringWidth(s)<=w-f.stringWidth("o");io++)
								s=menuRows[i].substring(0,io-1)+"...";
						}
						switch(align){
							case 0:
								g.drawString(s, x, dy,Graphics.LEFT|Graphics.TOP);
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
					if(wrappedScroll+visibleLines<=wrappedCount) wrappedScroll+=visibleLines;
					break;
				}
				if(keyCode==-5) {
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
					if (menuSelected[currentMenu] < menuScroll) {
						menuScroll -= visibleLines;
						break;
					}
				//движение вниз по меню
				}else if(keyCode==-2) {
					if(menuSelected[currentMenu]<menuRowCount-1) menuSelected[currentMenu]++;
					else break;
					if (menuSelected[currentMenu] >= menuScroll + visibleLines) {
						menuScroll = menuSelected[currentMenu];
						break;
					}					
				//при нажатии -5 выполняется команда выбранного пункта меню (текст до '&')
				}else if(keyCode==-5) {
					handleCommand(menuCells[menuSelected[currentMenu]]);
					break;
				//при нажатии -6 выполняется команда menuArgs текущего меню
				}else if(keyCode==-6) {
					handleCommand(menuArgs[currentMenu]);
					break;
				//при нажатии -7 выполняется команда menuActions текущего меню
				}else if(keyCode==-7) {
					handleCommand(menuActions[currentMenu]);
					break;
				}
			break;			
		}
	}
	//обработчик содержимого ссылок
	private static void handleCommand(String commandName){
		char tmp[]=new char[24];
		if(commandName.length()>0) tmp=commandName.toCharArray();
		//ссылка http: запоминается и открывается платформой после выхода
		if(	tmp[0]=='h'&&
			tmp[1]=='t'&&
			tmp[2]=='t'&&
			tmp[3]=='p'&&
			tmp[4]==':'){
			if(commandName.substring(0, 5).intern() == "http:"){
				GameCanvas.url = commandName;
				GameCanvas.state = 0;
				commandName="";
			}
		}
		//команда из 6 цифр: состояние, номер файла (2 цифры), номер меню или страницы (3 цифры)
		if(commandName.length() == 6) {

			GameCanvas.state = tmp[0] - '0';
			GameCanvas.selectedItem = (tmp[1] - '0') * 10 + (tmp[2] - '0');

			switch(tmp[0] - '0') {
				case 3:
					currentMenu = (tmp[3] - '0') * 100 + (tmp[4] - '0') * 10 + (tmp[5] - '0');
					loadMenu(currentMenu);
				break;
				case 4:
					currentIndex = (tmp[3] - '0') * 100 + (tmp[4] - '0') * 10 + (tmp[5] - '0');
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
		if(wrappedLines[wrappedCount].length() + word.length() <= lineWidth) {
				wrappedLines[wrappedCount] += word;
				word = "";
			}
			if(wrappedLines[wrappedCount].length() + word.length() > lineWidth) {
				wrappedCount++;
				wrappedLines[wrappedCount] = word;
			}
		currentIndex = num;
		wrappedPage = num;
	}
	/** разбиение строк меню на составляющие */
	public static void loadMenu(int num) {
		String drawLine = "";
		menuRowCount = 0;
		//强制刷新缓冲区
		for(int i=0;i<256;i++){
			menuRows[i] = "";
			menuCells[i] = "";
		}
		char[] characters=menuTexts[num].toCharArray();
		for (int i = 0; i < menuTexts[num].length(); i++) {
			drawLine += characters[ i ];
			if (characters[ i ] == '&') {
				menuCells[ menuRowCount ] = drawLine.substring(0, drawLine.length() - 1);
				drawLine = "";
			}
			if (characters[ i ] == '\n') {
				menuRows[ menuRowCount ] = drawLine.substring(0, drawLine.length() - 1);
				drawLine = "";
				menuRowCount++;
			}
		}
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
				  if (term.intern() == "<IMG>")subState=3;
				//обработка в зависимости от состояния
				  switch (subState) {
					case 3:
								//читаем размер блока изображений
								unicode=dis.read();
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
						if(textCount!=unicode) {
							textBodies=new String[unicode];
							textTitles=new String[unicode];
							textLinks=new String[unicode];
							textAlt=new String[unicode];
							textRaw=new String[unicode];
							textOnSelect=new String[unicode];
							textOnEnter=new String[unicode];
							textOnCancel=new String[unicode];
							textOnHelp=new String[unicode];
							textFlags=new int[unicode];
							textCount=unicode;
						}
						while ((unicode = dis.read()) != -1) {
							term = "" + ( char ) unicode;
							//номер страницы
							int page_id = unicode;
							 unicode = dis.read();
							term+=( char ) unicode;
							page_id += unicode * 256;
							//если текущий номер страницы превышает заложенное количество - выходим
							if(page_id>textCount) {
								subState=0;
								break;
							}
							textBodies[page_id]="";
							textTitles[page_id]="";
							textLinks[page_id]="";
							textAlt[page_id]="";
							textFlags[page_id]=0;
							textOnSelect[page_id]="";
							textOnEnter[page_id]="";
							textOnCancel[page_id]="";
							textOnHelp[page_id]="";
							textRaw[page_id]="";
							//флаг
							for(int flagPos=0;flagPos<6;flagPos++) {
								unicode=dis.read();
								if(flagPos==1) textFlags[page_id]=unicode;
								t.append((char)unicode);
							}
							for(int linkPos=0;linkPos<unicode*5;linkPos++) {
								t.append((char)dis.read());
							}
							textRaw[page_id]=t.toString();
							t.setLength(0);
							//собственно тело
							int twoBytes = dis.read() + dis.read()*256;
							int ps=0;
							s.setLength(0);
							for (int i = 0; i < twoBytes; i++) {
								//поля разделены символом '|'
								if((unicode = dis.read())=='|') {
									switch(ps) {
										//идёт заполнение заголовка
										case 0:
											textTitles[page_id]=s.toString();break;
										//идёт заполнение ссылок
										case 1:
											textLinks[page_id]=s.toString();break;
										//идёт заполнение алтов
										case 2:
											textAlt[page_id]=s.toString();break;
										case 3:
											textOnSelect[page_id]=s.toString();break;
										case 4:
											textOnEnter[page_id]=s.toString();break;
										case 5:
											textOnCancel[page_id]=s.toString();break;
										case 6:
											textOnHelp[page_id]=s.toString();break;
									}
									ps++;
									s.setLength(0);									
								}else {
									//проверка на русскость значка, если в этом диапазоне просто прибавляем смещение
									if(unicode>=0x00C0&&unicode<=0x00FF) unicode+=0x0410-0x00C0;
									s.append((char)unicode);
								}

							}
							textBodies[page_id]=s.toString();

						}
					continue;
					//состояние "меню"
					case 2:
						//создаём количество массивов для хранения меню, содержащих необходимое количество ячеек
						unicode=dis.read() + dis.read()*256;
						if(menuCount!=unicode) {
							menuTexts=new String[unicode];
							menuSelected=new int[unicode];
							menuTitles=new String[unicode];
							menuHints=new String[unicode];
							menuArgs=new String[unicode];
							menuNotes=new String[unicode];
							menuActions=new String[unicode];
							menuCount=unicode;
						}
						while ((unicode = dis.read()) != -1) {
							term = "" + ( char ) unicode;
							//номер меню
							int lin_id = unicode;
							 unicode = dis.read();
							term += ( char ) unicode;
							lin_id += unicode * 256;
							if(lin_id>menuCount) {
								subState=0;
								break;
							}
							//выбранный пункт меню и длина содержимого
							menuSelected[lin_id]=dis.read();
							int twoBytes = dis.read() + dis.read()*256;
							menuTexts[lin_id]="";
							menuTitles[lin_id]="";
							menuArgs[lin_id]="";
							menuNotes[lin_id]="";
							menuActions[lin_id]="";
							menuHints[lin_id]="";
							int ps=0;
							s.setLength(0);
							for (int i = 0; i < twoBytes; i++) {
								if((unicode = dis.read())=='|') {
									switch(ps) {
										case 0:
											menuTitles[lin_id]=s.toString();break;
										case 1:
											menuArgs[lin_id]=s.toString();break;
										case 2:
											menuNotes[lin_id]=s.toString();break;
										case 3:
											menuActions[lin_id]=s.toString();break;
										case 4:
											menuHints[lin_id]=s.toString();break;
									}
									ps++;
									s.setLength(0);									
								}else {
									if(unicode>=0x00C0&&unicode<=0x00FF) unicode+=0x0410-0x00C0;
									s.append((char)unicode);
								}
							}
							menuTexts[lin_id]=s.toString();
						}
					continue;
				}
			}
			dis.close();
		} catch(Exception e) {
			System.err.println("ERROR /itm.dat " + e);
		}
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
