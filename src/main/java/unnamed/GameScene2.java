/*
 * Runs one side-scrolling platform level on a background thread. startLevel loads sprites and a
 * binary level file into parallel arrays, then sets the shared game screen's state to 2, which
 * lets run tick about every 50 ms. Each tick advances a per-level state machine and, during play,
 * updates the player, camera, creatures and particles in that order, then forces a repaint. render
 * draws the frame but also changes game state: hazards, box motion, barrier effects and the caught
 * countdown. keyPressed and keyReleased only set boolean key flags, which the update code reads
 * and sometimes clears.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class GameScene2 implements Runnable {

	/**
	 * run reads this every tick to choose the phase; render draws the matching overlay for 0, 2
	 * and 3 and returns before anything else is drawn after it.
	 */
	public int screenState;
	// 0 = игра начинается (уровень)
	// 1 = игра
	// 2 = уровень завершается
	// 3 = вы проиграли
	// 4 = игра завершилась
	public int level;
	/**
	 * Countdown in ticks shared by states 0, 2 and 3 and by the caught animation in render; 25
	 * ticks at about 50 ms each is roughly 1.25 seconds.
	 */
	public int timer;
	/**
	 * run keeps looping only while this field refers to the thread executing it, so pointing it
	 * elsewhere ends the loop after the current tick.
	 */
	public Thread loopThread;
	public Image backImage;
	// Картинки для отрисовки уровня и интерфейса
	public Image msgImage;
	public Image finalImage;
	public Image menuImage;
	public SpriteSheet3 itemSprites;
	public SpriteSheet3 playerSprites;
	public SpriteSheet3 bearSprites;
	public SpriteSheet3 manSprites;
	public SpriteSheet3 sexSprites;
	public SpriteSheet3 grandmaSprites;
	public SpriteSheet3 addonSprites;
	public SpriteSheet3 boySprites;
	public SpriteSheet3 barSprites;
	/**
	 * Set by updateEnemies to -1 or 1 when a walker comes near the struggle spot; render then
	 * slides scrollOffset 16 px per frame in that direction.
	 */
	public int pushDirection = 0;
	/**
	 * Horizontal shift of the struggle overlay from screen centre, clamped in render so the
	 * overlay stays fully on screen.
	 */
	public int scrollOffset = 0;
	/**
	 * Measured in 16-px tiles; the player is clamped to levelWidth*16-1 and the camera to
	 * levelWidth*16 minus the screen width.
	 */
	public int levelWidth;
	/**
	 * Frame index into itemSprites; 255 marks an invisible or removed tile, 22..25 are barriers,
	 * 26..29 their keys and 36..38 droppers.
	 */
	public int[] tileTypes;
	/**
	 * Three y positions per tile, used only by droppers as the current height of each of their
	 * three falling drops.
	 */
	public int[][] tileRows;
	public int[] tileX;
	public int[] tileY;
	/**
	 * Only type 8 is collected by the player, which sets it to 255 and adds a coin.
	 */
	public int[] pickupTypes;
	public int[] pickupX;
	public int[] pickupY;
	/**
	 * Each platform is a polyline in pixels with x rising point by point; a platform of exactly
	 * two points with equal x is treated as a vertical ladder whose first y is its top.
	 */
	public int[][] platformX;
	public int[][] platformY;
	/**
	 * Index where render starts scanning tiles; it is moved step by step as the camera scrolls,
	 * which relies on tiles being stored in rising x order.
	 */
	public int firstTile;
	public int firstPickup;
	/**
	 * Top-left of the view in world pixels.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Hold the camera position from before the latest updateCamera call, so updateParticles can
	 * shift screen-space particles by how far the camera moved this tick.
	 */
	public int targetCameraX;
	public int targetCameraY;
	/**
	 * playerX is the horizontal centre and playerY the feet, as the hit tests use
	 * playerY-playerHeight for the head.
	 */
	public int playerX;
	public int playerY;
	/**
	 * Player x from the previous camera update; the camera moves by the difference so it keeps
	 * pace with the player.
	 */
	public int prevPlayerX;
	/**
	 * Horizontal speed clamped to ±6 px per tick; while standing, velY holds the step that snaps
	 * the feet onto the sloped segment.
	 */
	public int velX;
	public int velY;
	public int playerWidth;
	public int playerHeight;
	public int lives;
	/**
	 * Index of the platform the player stands on, -1 in the air; in state 5 it holds the index of
	 * the ridden box entity instead.
	 */
	public int platformIndex;
	public int segmentIndex;
	/**
	 * Random 0 to power-1, chosen when a struggle starts; it selects which pair of overlay frames
	 * render and renderEnemies show.
	 */
	public int attackPower;
	/**
	 * Type 1 entity the player is struggling with; enemyIndex is the creature that interrupted a
	 * struggle or collided with the player.
	 */
	public int targetIndex;
	public int enemyIndex;
	/**
	 * 0..7 walking, 8..13 climbing, 32..35 throwing; in states 2 and 4 it instead counts ticks
	 * toward the 50 or 40 tick limits.
	 */
	public int frame;
	public boolean facingLeft;
	public boolean onPlatform;
	public int animCounter;
	public int coins;
	/**
	 * Ticks until speech is cleared; new lines are only shown by some callers when it is 0.
	 */
	public int speechTimer;
	/**
	 * Creature hit box taken from bear frame 10, with the height scaled by 3/2.
	 */
	public int hitWidth;
	public int hitHeight;
	public int playerState;
	// 0 = обычное
	// 1 = борьба
	// 2 = борьбу прервали
	// 3 = потеря жизни
	// 4 = столкновение с врагом
	// 5 = на движущемся ящике
	public int charge;
	/**
	 * Projectile position; attackStep is ±8 px per tick, and attackFrame is 0 while flying and
	 * 1..8 during the hit animation.
	 */
	public int attackX;
	public int attackY;
	public int attackStep;
	public int attackFrame;
	public int attackTarget;
	/**
	 * Number of type 1 entities still to be dealt with; each win or interruption lowers it, and
	 * reaching 0 ends the level.
	 */
	public int enemyCount;
	/**
	 * Queued change to charge, applied at most 50 per tick by updatePlayer.
	 */
	public int pendingMove;
	/**
	 * Character offset in Main.strings[48] where the next '|'-terminated level message starts.
	 */
	public int messageIndex;
	public int messagePhase;
	// -1 = сообщений нет
	//  0 = следующее сообщение
	//  >0 = ждем
	public int bubbleTimer;
	/**
	 * Entity above which bubble is drawn while bubbleTimer counts down in render.
	 */
	public int bubbleTarget;
	/**
	 * Added to bobStep every tick and reversed past ±2, so it swings between -3 and 3; barrier
	 * effect type 3 uses it for a floating motion.
	 */
	public int bobOffset;
	public int bobStep;
	/**
	 * Wrapped lines shown above the player; null hides the bubble.
	 */
	public String[] speech;
	//Кнопки
	public boolean upKey;
	public boolean downKey;
	public boolean leftKey;
	public boolean rightKey;
	public boolean actionKey;
	/**
	 * 0 walker, 1 struggle target, 2, 5, 7 and 8 patrolling enemies, 6 the message giver, 9..20
	 * moving boxes.
	 */
	public int[] entityTypes;
	public int[] entityX;
	public int[] entityY;
	/**
	 * Layout depends on the entity type and is set up in loadLevel.
	 */
	public int[][] entityData;
	/**
	 * Five slots, each null or {kind, x*10, y*10, dx, dy, animation toggle} in screen space.
	 */
	public int[][] particles;
	public boolean attacking;
	public boolean firstMessage;
	/**
	 * Wrapped lines of the current level message, drawn above the message giver or the player.
	 */
	public String[] message;
	/**
	 * One flag per key type 26..29, set when picked up and used up by the barrier of type key-4.
	 */
	public boolean[] collected=new boolean[]{false,false,false,false};
	/**
	 * Barrier-opening effect as {timer, key type, tile x, tile y, tile index}; a timer of 25 or
	 * more means idle, and 255 is the value after loading.
	 */
	public int[] effect=new int[]{0,0,0,0,0};
	public String[] bubble;
	/**
	 * Set when a falling drop hits the player; render counts timer down and then switches to the
	 * life-loss state.
	 */
	public boolean caught;
	/**
	 * Summed work time per tick and the number of ticks, which together give an average frame
	 * cost.
	 */
	public long totalTime=0L;
	public long frameCount=0L;

	static {
		CalraRel.classLoaded("q");
	}

	/**
	 * The loop thread starts at once, but it only sleeps in one-second steps until the game
	 * screen's state becomes 2.
	 */
	public GameScene2() {
		loopThread = new Thread(this);
		loopThread.start();
	}
	
	/**
	 * Images load before the level because loadLevel ends with updateCamera, which reads
	 * playerHeight and playerState. The game screen is switched to state 2 last, so the loop
	 * resumes only after loading.
	 */
	public final void startLevel(int levelIndex) {
		level=levelIndex;
		//Загрузить графику
		loadImages();
		//Загрузить уровень
		playerState=0;
		loadLevel();
		//Включить экран
		Main.gameScreen.screenState=2;
	}

	/**
	 * Resumes the loop on the current level without reloading anything.
	 */
	public static void openGame() {
		Main.gameScreen.screenState=2;
	}

	/**
	 * The background index is (level*4)/10, so levels 0..2 use back0, 3..4 back1, 5..7 back2 and
	 * 8..9 back3.
	 */
	private void loadImages() {
		try {
			//Освободиться от старых картинок
			releaseSprites();
			//Загрузить картинки фона и интерфейса
			backImage=CalraRel.createImage("/img/back"+((level*4)/10)+".png", "q");
			menuImage=CalraRel.createImage("/img/gmenu.png", "q");
			msgImage=CalraRel.createImage("/img/msg3.png", "q");
			//Загрузить картинки спрайтов
			itemSprites=new SpriteSheet3("/mi/items.mi");
			playerSprites=new SpriteSheet3("/mi/player.mi");
			bearSprites=new SpriteSheet3("/mi/bear.mi");
			boySprites=new SpriteSheet3("/mi/boy.mi");
			manSprites=new SpriteSheet3("/mi/man.mi");
			sexSprites=new SpriteSheet3("/mi/sex.mi");
            // Only level 0 gets this sheet, and renderEnemies draws type 6 creatures with it, so
            // type 6 must appear only in level 0.
            if (level==0){
                grandmaSprites=new SpriteSheet3("/mi/grandma.mi");
            }
			addonSprites=new SpriteSheet3("/mi/addon.mi");
			barSprites=new SpriteSheet3("/mi/bar.mi");
			// These sizes come from entries 3 and 4 of the first frame and serve as width and
			// height in every player hit test.
			playerWidth=playerSprites.frames[0][3];
			playerHeight=playerSprites.frames[0][4];
			hitWidth=bearSprites.frames[10][3];
			hitHeight=bearSprites.frames[10][4]*3/2;
		}
		catch(Exception e) {
			// Any sheet that failed to load stays null, and later drawing will use it as it is.
			CalraRel.out.println("Cannot load images");
		}
	}

	/**
	 * Drops references to the old sheets before new ones are created, so the old ones can be
	 * collected first and fewer images are held at once.
	 */
	private void releaseSprites() {
		itemSprites=null;
		playerSprites=null;
		bearSprites=null;
		boySprites=null;
		manSprites=null;
		sexSprites=null;
		grandmaSprites=null;
		addonSprites=null;
		barSprites=null;
		backImage=null;
        msgImage=null;
	}

	/**
	 * Reads bytes in order: width, one ignored byte, tile count, tiles as type/x/y, pickup count
	 * and pickups, platform count with each point list, player x/y, then entities as type/x/y plus
	 * one extra byte for type 1. Every read returns 0..255 and coordinates are multiplied by 16,
	 * so positions are whole tiles up to 4080 px.
	 */
	private void loadLevel() {
		try {
			// Keys and the caught flag reset per level; effect[0] at 255 marks the barrier effect
			// idle.
			caught=false;
			collected[0]=collected[1]=collected[2]=collected[3]=false;
			effect[0]=255;
			/*
			 * Загрузка данных по уровню
			 */
			InputStream is=CalraRel.getResourceAsStream(this.getClass(),"/levels/level"+level+".dat", "q");
			//Загрузить ширину уровня
			levelWidth=(is.read());
			// Second header byte is read and discarded.
			is.read();
			//Загрузить количество тайлов
			int tileCount=is.read()+20;
			//Освободиться от старых тайлов
			tileTypes=null;
			tileX=null;
			tileY=null;
			tileRows=null;
			//Перед загрузкой тайлов создать для них место
			tileTypes=new int[tileCount];
			tileX=new int[tileCount];
			tileY=new int[tileCount];
			tileRows=new int[tileCount][];
            //Загрузить тайлы
			int reserved=20;
			Random r=new Random();
 			// Example: a file with 3 tiles gives tileCount 23; if tile 0 gets a decoration at
 			// index 1, reserved becomes 19, tiles 2 and 3 are read, and indices 4..22 stay 255.
 			for (int i = 0; i < tileCount; i++) {
				if (i>=tileCount-reserved){
					//Резерв под дополнительные тайлы
					tileTypes[i]=255;//Невидимый тайл
					continue;
				}
				//Тип тайла
				tileTypes[i]=(is.read());
				// File types 30..33 become 36..39, and render handles 36..38 as droppers.
				if (tileTypes[i]>=30&&tileTypes[i]<=33){
					tileTypes[i]+=6;
				}
				else if (tileTypes[i]<5){
					//Начиная с уровня 5 используются другие спрайты
					if (level>=5){
						// From level 5 on, types 0..4 become 42..46; the type 0 check below then
						// fails, so those levels get no random decorations.
						tileTypes[i]+=42;
					}
				}
                //Координаты
                tileX[i]=is.read()*16;
				// Each x/y byte is a tile coordinate, multiplied by 16 to get pixels.
				tileY[i]=is.read()*16;
				tileRows[i]=null;
				// The three drops start 0, 48 and 96 px below the tile, so a dropper has its drops
				// at staggered heights.
				tileRows[i]=new int[3];
				tileRows[i][0]=tileY[i];
				tileRows[i][1]=tileY[i]+16*3;
				tileRows[i][2]=tileY[i]+16*6;
				if (reserved>0){
					if (tileTypes[i]==0){
						// nextInt can be negative, but the remainder is 0 for about one value in
						// four either way. The decoration takes the next slot with the same x, so
						// tiles stay in x order, and its type is 47..50.
						if (r.nextInt()%4==0){
							//Иногда добавляем случайный тайл поверх тайла 0
							i++;
							tileTypes[i]=47+Math.abs(r.nextInt())%4;
							tileX[i]=tileX[i-1];
							tileY[i]=tileY[i-1];
							tileRows[i]=null;
							tileRows[i]=new int[3];
							tileRows[i][0]=tileY[i];
							tileRows[i][1]=tileY[i]+16*3;
							tileRows[i][2]=tileY[i]+16*6;
							reserved--;
						}
					}
				}
			}
			// Restart render's tile scan from the beginning for the new level.
			firstTile=0;
			/*
			 * Загрузить объекты
			 */
			//Размер массива
			int pickupCount=is.read();
			//Освободиться от старых объектов
			pickupTypes=null;
			pickupX=null;
			pickupY=null;
			//Загрузка объектов
			pickupTypes=new int[pickupCount];
			pickupX=new int[pickupCount];
			pickupY=new int[pickupCount];
			// Pickups use the same type shift from level 5 as tiles.
			for (int i = 0; i < pickupCount; i++) {
				//Тип объекта
				pickupTypes[i]=(is.read());
				if (pickupTypes[i]<5){
					if (level>=5){
						pickupTypes[i]+=42;
					}
				}
				//Координаты
				pickupX[i]=is.read()*16;
				pickupY[i]=(is.read()*16);
			}
			firstPickup=0;
			/*
			 * Загрузить платформы
			 */
			//Размер массива
			int platformCount=is.read();
			//Освободиться от старых платформ
			if (platformX!=null){
				for (int i = 0; i < platformX.length; i++) {
					platformX[i]=null;
					platformY[i]=null;
				}
			}
			platformX=null;
			platformY=null;
			platformX=null;
			platformY=null;
			// Each platform reads its own point count, followed by that many x/y pairs.
			platformX=new int[platformCount][];
			platformY=new int[platformCount][];
			for (int i = 0; i < platformCount; i++) {
				int segCou=is.read();
				platformX[i]=new int[segCou];
				platformY[i]=new int[segCou];
				for (int j = 0; j < segCou; j++) {
					platformX[i][j]=is.read()*16;
					platformY[i][j]=is.read()*16;
				}
			}
			/*
			 * Загрузить игрока
			 */
			playerX=is.read()*16;
			playerY=is.read()*16;
			prevPlayerX=playerX;
			velX=0;
			velY=0;
			facingLeft=false;
			onPlatform=true;
			frame=0;
			attacking=false;
			// Example: a start 10 px above a platform gives found[2]=10, and playerY grows by 10
			// so the feet rest on the line.
			int[] found=findPlatform(playerX, playerY);
			platformIndex=found[0];
			segmentIndex=found[1];
			playerY+=found[2];
			speech=null;
			/*
			 * Загрузить существ
			 */
			int entityCount=is.read();
			//Освободиться от старых
			entityTypes=null;
			entityX=null;
			entityY=null;
			entityData=null;
			//Загрузка существ
			entityTypes=new int[entityCount];
			entityX=new int[entityCount];
			entityY=new int[entityCount];
			entityData=new int[entityCount][];
			// Counts only type 1 entities, since only they end the level when all are dealt with.
			enemyCount=0;//Кол-во существ типа 1
			for (int i = 0; i < entityCount; i++) {
				entityTypes[i]=(is.read());
				//Координаты
				entityX[i]=is.read()*16;
				entityY[i]=is.read()*16;
				if (entityTypes[i]==0){
					entityData[i]=new int[4];
					// Walker data: [0] speed ±2 px per tick, [1] platform, [2] segment, [3] a
					// counter that rises while the walker is held at the struggle spot.
					entityData[i][0]=2;//Скорость
					int[] entityFound=findPlatform(entityX[i], entityY[i]);
					entityData[i][1]=entityFound[0];
					entityData[i][2]=entityFound[1];
					entityData[i][3]=0;
					//Правильно позиционируем существо
					entityY[i]+=entityFound[2];
				}
				else if (entityTypes[i]==1){
					// Type 1 data: [0] face 0..3, with 4 and 5 set when a struggle ends, [1] face
					// timer, [3] a file byte that divides the charge gain.
					enemyCount++;
					entityData[i]=new int[4];
					entityData[i][0]=0;//Выражение лица
					entityData[i][1]=0;//Таймер
					entityData[i][2]=0;
					// This extra byte exists only for type 1, so it shifts the position of every
					// later field in the file.
					entityData[i][3]=is.read();//Уровень
				}
				else if (entityTypes[i]==2||entityTypes[i]==5||entityTypes[i]==7||entityTypes[i]==8){
					// Patroller data: [0] speed, [1] platform, [2] segment, [3] 1 while active and
					// 0 once hit, [4] a 0..8 walk counter.
					entityData[i]=new int[5];
					entityData[i][0]=2;//Скорость
					int[] entityFound=findPlatform(entityX[i], entityY[i]);
					entityData[i][1]=entityFound[0];
					entityData[i][2]=entityFound[1];
					//Поведение
					entityData[i][3]=1;//1=бегает туда сюда, 0=стоим
					//Счетчик анимации
					entityData[i][4]=0;
					//Правильно позиционируем существо
					entityY[i]+=entityFound[2];
				}
				else if (entityTypes[i]==6){
					entityData[i]=null;//Для старухи это не используется
				}
				// Boxes 9..20 encode a direction (t-9)%4 and a distance (t-9)/4 of 0..2. [0] and
				// [1] are the full x and y travel, [2] the progress 0..50 and [3] the step ±1, and
				// the position is origin + travel*progress/50.
				if (entityTypes[i]>=9&&entityTypes[i]<=20){
					entityData[i]=new int[4];
					int direction=(entityTypes[i]-9)%4;
					int distance=(entityTypes[i]-9)/4;
					// Example: type 14 gives direction 1 and distance 1, so both travels are
					// 16*2*4*1 = 128 px and the box moves diagonally 128 px right and down; type 9
					// moves 128 px right only.
					entityData[i][0]=(16*(distance+1))*4*(direction==0?2:(direction==1?1:(direction==2?0:-1)));
					entityData[i][1]=(16*(distance+1))*4*(direction==0?0:(direction==1?1:(direction==2?2:1)));
					entityData[i][2]=0;
					entityData[i][3]=1;
				}
			}
			/*
			 * Сообщения уровня
			 */
			if (level==0){
				messageIndex=0;
				messagePhase=0;
				message=null;
				firstMessage=true;
			}
			else {
				messagePhase=-1;
			}
			// charge is the struggle bar, 0..10000.
			charge=0;
			bobOffset=0;
			bobStep=1;
			pendingMove=0;
			particles=null;
			// Five empty particle slots; updateParticles fills them at random.
			particles=new int[5][];
			for (int i = 0; i < particles.length; i++) {
				particles[i]=null;
			}
			// Puts the player a quarter screen from the left edge: with a width of 176, cameraX =
			// playerX-44.
			cameraX=playerX-(Main.gameScreen.screenWidth/2)+(Main.gameScreen.screenWidth/4);
			cameraY=0;
			targetCameraX=cameraX;
			targetCameraY=0;
			updateCamera();
			// Starts the get-ready phase, which lasts 25 ticks before play.
			screenState=0;
			timer=25;
			is.close();
		}
		catch(Exception e) {
			CalraRel.out.println("Cannot load level");
		}
	}

	/**
	 * Breaks text at '\n', drops '\r', and when a line grows past 12 characters cuts it at the
	 * last space seen in that line.
	 */
	private static String[] wrapText(String text) {
		Vector lines = new Vector();
		char[] chars = text.toCharArray();
		int lastSpace = 0;
		String line = new String();
		// Example: "hello there world" reaches "hello there w" (13 chars) with lastSpace 11. It
		// emits "hello there", skips the space and continues with "w", ending as "hello there" and
		// "world".
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == ' ') {
				lastSpace = line.length();
			}

			if (chars[i] == '\n') {
				lines.addElement(line);
				line = "";
			}
			else {
				if (chars[i] != '\r') {
					line = line + chars[i];
				}
				// After a cut, lastSpace is moved past the space so the next line starts at the
				// word, unless this is the final character.
				if (line.length() > 12) {
					lines.addElement(line.substring(0, lastSpace));
					if (i < chars.length - 1) {
						lastSpace++;
					}
					line = line.substring(lastSpace);
				}
			}
		}
		// Text that does not end in '\n' still yields its last partial line.
		if (line.length() > 0) {
			lines.addElement(line);
		}
		
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}
	
	/**
	 * One tick: advance the current phase, repaint synchronously, then sleep the rest of a 50 ms
	 * slot.
	 */
	public final void run() {
		try {
			while (loopThread == Thread.currentThread()) {
				// Outside state 2 of the game screen, the loop only sleeps, so nothing updates
				// while a menu is shown.
				if (Main.gameScreen.screenState==2) {
					long start=System.currentTimeMillis();
					// The order matters: the camera follows the player's new position, creatures
					// then test against both, and particles use the camera shift recorded during
					// this tick.
					if (screenState==1) {

			            /*
			             * Игровой цикл
			             */
						updatePlayer();
						updateCamera();
						updateEnemies();
						updateParticles();
					}
                    else if (screenState == 0) {
                        //GET READY
                        timer--;
                        // After 25 ticks play starts with a random opening line from strings
                        // 13..16 and zero coins.
                        if (timer <= 0) {
                            screenState = 1;
							Random random = new Random();							
							speech = wrapText(Main.strings[13 + Math.abs(random.nextInt()) % 4]);
							speechTimer = 25;
							coins=0;
                        }
                    } else if (screenState == 2) {
                        // Level-complete pause; afterwards levels 0..8 move on and level 9 leads
                        // to the final screen.
                        timer--;
                        if (timer <= 0) {
                            if (level < 9) {
                                // The unlocked-level record only grows, and it is saved only when
                                // it does.
                                if (level + 1 > Main.menuScreen.levelCount) {
                                    Main.menuScreen.levelCount = level + 1;
                                    Main.menuScreen.saveRecords();
                                }
                                // The next level loads on this loop thread, so no tick runs on
                                // half-loaded arrays.
                                startLevel(level + 1);
								MusicPlayer2.playTrack(1);
                            } else {
                                // State 4 shows only finalImage, so the sprites are released
                                // before it loads.
                                screenState = 4;
                                try {
                                    releaseSprites();
									finalImage=CalraRel.createImage("/img/final.png", "q");
									MusicPlayer2.playTrack(4);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } else if (screenState == 3) {
                        // Keys are cleared every tick of the lose pause so no movement carries
                        // over; then the menu opens.
                        timer--;
                        upKey = false;
                        downKey = false;
                        leftKey = false;
                        rightKey = false;
                        if (timer <= 0) {
                            //К меню
                            Main.menuScreen.open(0);
                        }
                    }
					// serviceRepaints waits until render has run, so render's state changes belong
					// to this tick and are part of its measured time.
					Main.gameScreen.repaint();
					Main.gameScreen.serviceRepaints();
					long elapsed=System.currentTimeMillis()-start;
					totalTime+=elapsed;
					frameCount++;
					// Keeps ticks at about 20 per second; a slower tick gets no sleep and no
					// catch-up.
					if (50>elapsed) {
						Thread.sleep(50-elapsed);
					}
				}
				else {
					Thread.sleep(1000);
				}
			}
		}
		catch(Exception e) {
			CalraRel.out.println("Game run exception");
			e.printStackTrace();
		}
	}

	/**
	 * Returns {platform, segment, distance} for the nearest non-ladder platform at or below (x,
	 * y), where the distance is the line's y minus y. Only one segment per platform can contain x;
	 * with no match it returns {-1, -1, 65536}.
	 */
	private int[] findPlatform(int x, int y) {
		//Где мы
		int index=-1;
		int segment=-1;
		//Насколько далеко от платформы
		int dist=65536;
		for (int i = 0; i < platformX.length; i++) {
			//Вертикальные платформы (две точки с одинаковым X) пропускаем
			if (platformX[i].length==2&&(platformX[i][0]==platformX[i][1])) continue;
			// The last point's x is excluded, so the right end of a platform belongs to no
			// segment.
			if (x<platformX[i][0]||x>=platformX[i][platformX[i].length-1]) continue;
			for (int j = 0; j < platformX[i].length-1; j++) {
				if (x>=platformX[i][j]&&x<platformX[i][j+1]) {
					int e;
					// Negative offsets mean the line is above the point, so those platforms are
					// ignored.
					if ((e=segmentOffset(x, y, i, j))>=0) {
						if (e<dist) {
							index=i;
							segment=j;
							dist=e;
						}
					}
					// Segments are in rising x order, so only the first one containing x can
					// match.
					break;
				}
			}
		}
		//Возвращаем ответ
		return new int[]{index,segment,dist};
	}

	/**
	 * Linear interpolation with integer division; the result is positive when the line lies below
	 * y. Example: a segment (0,100)-(32,116), x=16, y=90 gives 10+(16*16)/32 = 18. Segments with
	 * equal x at both ends would divide by zero, which is why callers skip ladders.
	 */
	private int segmentOffset(int x, int y, int platform, int segment) {
		return platformY[platform][segment]-y+((platformY[platform][segment+1]-platformY[platform][segment])*(x-platformX[platform][segment]))/(platformX[platform][segment+1]-platformX[platform][segment]);
	}
	
	private void updatePlayer() {
		// Сообщения уровня
		if (messagePhase == 0) {
			// firstMessage is true only until the second message starts.
			if (messageIndex != 0) {
				firstMessage = false;
			}
			// Each message is the text up to the next '|' and is shown for 25 ticks; when no '|'
			// is left the sequence ends and messagePhase becomes -1.
			int separator = Main.strings[48].indexOf("|",
					messageIndex);
			if (separator == -1) {
				messagePhase = -1;
				message = null;
			} else {
				message = wrapText(Main.strings[48].substring(messageIndex, separator));
				messagePhase=25;
				messageIndex=separator+1;
			}
		}
		else if (messagePhase>0){
			messagePhase--;
		}
		// Applies pendingMove in steps of at most 50 per tick: 120 becomes 50, 50, then 20.
		if (pendingMove>=50){
			charge+=50;
			pendingMove-=50;
		}
		else if (pendingMove<=-50){
			charge-=50;
			pendingMove+=50;
		}
		else {
			charge+=pendingMove;
			pendingMove=0;
		}
		// The bar holds 0..10000, and render draws charge*40/10000 segments.
		if (charge<0){
			charge=0;
		}
		else if (charge>10000){
			charge=10000;
		}
		// Input is blocked while caught, struggling, interrupted, colliding or during messages.
		// downKey is not cleared, so it can still end a struggle below.
		if (caught||playerState==1||playerState==2||playerState==4||messagePhase!=-1) {
			upKey=false;
			leftKey=false;
			rightKey=false;
			actionKey=false;
		}
		if (speechTimer>0){
			speechTimer--;
			if (speechTimer==0){
				speech=null;
			}
		}
		// Стоим на вертикальной платформе?
		boolean onLadder=false;
		// Same ladder test as in render: two points with equal x.
		if (onPlatform&&(platformX[platformIndex].length==2&&(platformX[platformIndex][0]==platformX[platformIndex][1]))){
			onLadder=true;
		}
		else {
			// The throw starts at frame 32 and sends a projectile from two thirds of the player's
			// height at 8 px per tick in the facing direction; ladders block throwing.
			if (actionKey&&!attacking){
				frame=32;
				actionKey=false;
				attacking=true;
				attackFrame=0;
				attackX=playerX;
				attackY=playerY-((playerHeight*2)/3);
				attackStep=8*(facingLeft?-1:1);
			}
		}
		// The projectile flies while attackFrame is 0; updateEnemies sets it to 1 on a hit, and it
		// then counts to 9 before the attack ends.
		if (attacking) {
			if (attackFrame==0) {
				attackX+=attackStep;
			}
			else {
				attackFrame++;
				if (attackFrame>8) {
					attacking=false;
				}
			}
			// Снаряд вышел за экран
			if (attackX-cameraX<0||(attackX-cameraX)>=Main.gameScreen.screenWidth) {
				attacking=false;
			}
		}
		// Выход из борьбы кнопкой вниз
		if (downKey&&playerState==1){
			// Down during a struggle leaves it with no penalty and no progress kept beyond the
			// bar.
			downKey=false;
			playerState=0;
		}
		// Drains 5 per tick, so charge falls when nothing feeds it.
		if (charge>=5){
			charge-=5;
		}
		// State 1 gains charge every tick; states 2 and 4 count frame until their outcome below.
		if (playerState==1||playerState==2||playerState==4){
			// Идет борьба
			if (playerState==1){
				// Gain is 128/(level byte+1) per tick. Example: byte 3 gives 32, minus the drain
				// of 5, so 27 net and about 371 ticks, nearly 19 s, to fill from 0.
				charge+=128/(entityData[targetIndex][3]+1);
				animCounter++;
				// A full bar wins: it spends one coin, marks the target with face 5 and lowers
				// enemyCount, ending the level at zero.
				if (charge>=10000){
					coins--;
					charge=0;
					enemyCount--;
					if (enemyCount==0){
						// Конец уровня
						screenState=2;
						timer=25;
						return;
					}
					playerState=0;
					frame=0;
					entityData[targetIndex][0]=5;
					Random random = new Random();							
					speech = wrapText(Main.strings[26 + Math.abs(random.nextInt()) % 8]);
					speechTimer = 25;
				}
			}
			else if (playerState==2&&(frame>=50)){
				Random random = new Random();							
				speech = wrapText(Main.strings[57 + Math.abs(random.nextInt()) % 4]);
				speechTimer = 25;
				animCounter=0;
				entityData[targetIndex][0]=4;
				playerState=3;
				coins--;
				charge=0;
				enemyCount--;
				if (enemyCount==0){
					// Конец уровня
					screenState=2;
					timer=25;
					playerState=0;
					frame=0;
					return;
				}
			}
			else if (playerState==4&&(frame>=40)){
				Random random = new Random();							
				speech = wrapText(Main.strings[61 + Math.abs(random.nextInt()) % 3]);
				speechTimer = 25;
				animCounter=0;
				playerState=3;
			}
			else {
				// State 2 returns here while counting, so the player stays frozen; state 4
				// continues into the movement code below with keys cleared.
				frame++;
				if (playerState!=4){
					return;
				}
			}
		}
		else if (playerState==3){
			// Lives are checked before deducting, so with 1 life the first loss takes it to 0 and
			// only the next loss ends the game.
			if (lives==0){
				// Проиграли
				screenState=3;
				MusicPlayer2.playTrack(3);
				timer=25;
				return;
			}
			if (animCounter==0){
				lives--;
				charge=0;
			}
			// Recovery lasts 100 ticks (about 5 s), during which render blinks the player every 3
			// ticks.
			if (animCounter>=100){
				playerState=0;
			}
			else {
				animCounter++;
			}
		}
		// Обрабатываем движение
		if (leftKey){
			// Speed changes by 1 per tick toward the key's direction or back toward 0, within ±6.
			velX--;
			facingLeft=true;
		}
		else if (rightKey){
			velX++;
			facingLeft=false;
		}
		else if (velX>0){
			velX--;
		}
		else if (velX<0){
			velX++;
		}
		if (velX>6) velX=6;
		if (velX<-6) velX=-6;
		playerX+=velX;
		// Throw frames 32..35 play once and then return to standing.
		if (playerState!=4&&frame>=32){
			frame++;
			if (frame>=32+4){
				frame=0;
			}
		}
		if (playerState==5){
			// На ящике platformIndex хранит индекс ящика
			if (upKey){
				// Any direction key jumps off the box with an upward speed of 9.
				playerState=0;
				onPlatform=false;
				velY=-9;
				platformIndex=-1;
				return;
			}
			else if (rightKey){
				playerState=0;
				onPlatform=false;
				velY=-9;
				platformIndex=-1;
				return;
			}
			else if (leftKey){
				playerState=0;
				onPlatform=false;
				velY=-9;
				platformIndex=-1;
				return;
			}
			// Same box position formula as renderEnemies, so the player moves with the box as
			// drawn; the player stands 16 px right of its origin.
			int mountX=entityX[platformIndex]+(entityData[platformIndex][0]*entityData[platformIndex][2]/50);
			int mountY=entityY[platformIndex]+(entityData[platformIndex][1]*entityData[platformIndex][2]/50);
			playerX=mountX+16;
			playerY=mountY;
			return;
		}
		else if (!onPlatform&&velY>0){
			// Цепляемся за движущийся ящик
			for (int i = 0; i < entityX.length; i++) {
				if (entityTypes[i]>=9&&entityTypes[i]<=20){
					int boxX=entityX[i]+(entityData[i][0]*entityData[i][2]/50);
					int boxY=entityY[i]+(entityData[i][1]*entityData[i][2]/50);
					if ((Math.abs((playerX-boxX-8))<16)
							&&((Math.abs((playerY-boxY))<16))&&velY>0){
						playerState=5;
						platformIndex=i;
						return;
					}
				}
			}
		}
		// On a ladder, up and down change velY like left and right change velX and cancel sideways
		// input.
		if (onLadder){
			// Движение по вертикальной платформе
			if (upKey){
				velY--;
				leftKey=false;
				rightKey=false;
			}
			else if (downKey){
				velY++;
				leftKey=false;
				rightKey=false;
			}
			else if (velY>0){
				velY--;
			}
			else if (velY<0){
				velY++;
			}
			if (velY>6) velY=6;
			if (velY<-6) velY=-6;
			// Sideways input leaves the ladder, picking up the platform below as the one to track
			// while falling.
			if (leftKey||rightKey){
				int[] found=findPlatform(playerX, playerY);
				platformIndex=found[0];
				segmentIndex=found[1];
				onPlatform=false;
			}
		}
		else if (upKey&&onPlatform){
			// Начинаем борьбу с существом типа 1 рядом
			for (int i = 0; i < entityX.length; i++) {
				if (entityTypes[i]==1&&entityData[i][0]<4){
					if ((Math.abs(playerX-entityX[i])<=16)&&(Math.abs(playerY-entityY[i])<=16)){
						if (coins>0){
							// Overlay variety rises with the level: 1 at level 0, 2 at levels 1-2,
							// 3 at 3-4, 4 at 5-7 and 5 after that.
							int power=(level==0?1:(level<3?2:(level<5?3:(level<8?4:5))));
							attackPower=Math.abs(new Random().nextInt())%power;
							if (attackPower>=5){
								attackPower=4;
							}
							targetIndex=i;
                            pushDirection = 0;
                            scrollOffset = 0;
							playerState=1;
							return;
						}
						else {
							upKey=false;
							Random random = new Random();							
							speech = wrapText(Main.strings[35 + Math.abs(random.nextInt()) % 4]);
							speechTimer = 25;
						}
						return;
					}
				}
			}
			// Прыжок
			onPlatform=false;
			// Lifts the player 9 px straight away; gravity adds 1 per tick in the air below.
			velY=-9;
			playerY+=velY;
		}
		// Обрабатываем выход за границу уровня
		if (playerX<0) playerX=0;
		// Keeps the player inside the level horizontally.
		if (playerX>=levelWidth*16) playerX=(levelWidth*16)-1;
		// Обрабатываем передвижение по платформам
		{
			// The loop repeats only through continue, after landing back on the old platform or
			// grabbing a ladder, so the standing code runs in the same tick.
			while (true){
				boolean grabbed=false;
				if (onPlatform){
					// On a ladder the player is pinned to its x and velX is dropped.
					if (onLadder){
						if (playerState!=4){
							if (frame<4){
								frame=8;
							}
							// Climbing cycles frames 8..13: 8→9, 9→10 … 13→8 via 8+(frame-7)%6,
							// and stays at 8 when still.
							frame=8+((velY==0)?0:(frame-7)%6);
						}
						velX=0;
						playerX=platformX[platformIndex][0];
					}
					else {
						// Анимация ходьбы
						if (playerState!=4&&frame<32){
							// Walking cycles 0..7, which render halves into four sprites.
							frame=(velX==0)?0:((frame+1)%8);
						}
						// Moves at most one segment per tick as x crosses a point.
						if (playerX<platformX[platformIndex][segmentIndex]) {
							segmentIndex--;
						}
						else if (playerX>=platformX[platformIndex][segmentIndex+1]) {
							segmentIndex++;
						}
						// Walking off either end of the platform starts a fall.
						if (segmentIndex<0||segmentIndex>=platformX[platformIndex].length-1) {
							onPlatform=false;
							platformIndex=-1;
						}
						if (onPlatform) {
							// velY becomes the vertical step that keeps the feet on the slope once
							// it is added below.
							velY=segmentOffset(playerX, playerY, platformIndex, segmentIndex);
						}
						// Переходим на вертикальную платформу кнопкой вниз
						if (downKey) {
							// Down within 8 px of a ladder's x and between its ends switches onto
							// the ladder.
							for (int i = 0; i < platformX.length; i++) {
								if (platformX[i].length==2 && (platformX[i][0]==platformX[i][1])) {
									if (Math.abs(playerX-platformX[i][0])<8) {
										if (playerY>=platformY[i][0]&&playerY<platformY[i][1]) {
											onPlatform=true;
											platformIndex=i;
											segmentIndex=0;
											onLadder=true;
											break;
										}
									}
								}
							}
						}
					}
					break;
				}
				else if (!onPlatform) {
					// Gravity adds 1 px per tick per tick; no limit is applied here.
					velY++;
					// Найти платформу под нами
					int[] found=findPlatform(playerX, playerY);
					// If the platform below is farther than this tick's fall, the player stays
					// airborne; otherwise velY is set to the exact distance, so the feet land on
					// the line.
					if (found[2]>velY){
						// Пересекли прежнюю платформу снизу вверх
						int offset;
						// If the feet are now below the line of the platform last tracked, they
						// are lifted back onto it and the loop reruns as standing.
						if (platformIndex>=0&&(offset=segmentOffset(playerX, playerY, platformIndex, segmentIndex))<0){
							found[2]=offset;
							playerY+=found[2];
							onPlatform=true;
							upKey=false;
							continue;
						}
						platformIndex=found[0];
						segmentIndex=found[1];
						// Проверяем вертикальные платформы
						for (int i = 0; i < platformX.length; i++) {
							// A falling or jumping player grabs a ladder when within 8 px of it
							// and its height range.
							if (platformX[i].length==2 && (platformX[i][0]==platformX[i][1])) {
								if (Math.abs(playerX-platformX[i][0])<8) {
									if (playerY>=platformY[i][0]&&playerY<platformY[i][1]) {
										if (velY<0){
											playerX=platformX[i][0];
										}
										// Пересекли линию платформы за этот шаг?
										if (onLadder==false&&((playerX-platformX[i][0])*(playerX-velX-platformX[i][0]))<=0) {
											// The product is ≤0 when x crossed the ladder this
											// tick: ladder 100, previous x 97 and current 103 give
											// 3*-3 = -9.
											onPlatform=true;
											platformIndex=i;
											segmentIndex=0;
											onLadder=true;
											grabbed=true;
											break;
										}
									}
								}
							}
						}
						if (grabbed) {
							continue;
						}
						else {
							break;
						}
						
					}
					// Landing: velY is the remaining distance, applied to playerY below.
					velY=found[2];
					onPlatform=true;
					platformIndex=found[0];
					segmentIndex=found[1];
					upKey=false;
				}
				break;
			}
		}
		// Обрабатываем перемещение по оси У
		playerY+=velY;
		// Keeps a climber between the ladder's top and bottom and stops the climb there.
		if (onLadder&&onPlatform) {
			if (playerY<platformY[platformIndex][0]) {
				playerY=platformY[platformIndex][0];
				upKey=false;
				velY=0;
			}
			else if (playerY>platformY[platformIndex][1]) {
				playerY=platformY[platformIndex][1];
				downKey=false;
				velY=0;
			}
		}
		/*
		 * Собираем пикапы
		 */
		for (int i = 0; i < pickupTypes.length; i++) {
			// A coin is collected when its point lies within the player's width and between feet
			// and head.
			if (pickupTypes[i]==8){
				if (playerX+(playerWidth/2)>=pickupX[i]
				&&(playerX-(playerWidth/2))<pickupX[i]
				&&playerY>=pickupY[i]
				&&(playerY-playerHeight)<pickupY[i]) {
					pickupTypes[i]=255;
					coins++;
				}
			}
		}
		//Небольшое покачивание для анимаций
		bobOffset+=bobStep;
		// Bounces once the value passes ±2.
		if (bobOffset>2||bobOffset<-2) {
			bobStep=-bobStep;
		}
	}
	
	/**
	 * targetCameraX/Y keep the position before this update. While struggling or colliding the view
	 * centres on the creature involved; otherwise it leads the player.
	 */
	private void updateCamera() {
		targetCameraX=cameraX;
		targetCameraY=cameraY;
		// Во время борьбы камера следит за существом, иначе за игроком
		int targetX=0;
		if (playerState==0||playerState==3||playerState==5) {
			// Puts the player a quarter screen off centre, leaving more room in the facing
			// direction: width 176 facing right gives targetX = playerX-44.
			targetX=playerX-(Main.gameScreen.screenWidth/2)+(Main.gameScreen.screenWidth/4)*(facingLeft?-1:1);
		}
		else
		{
			if (playerState==4) {
				targetX=entityX[enemyIndex]-(Main.gameScreen.screenWidth/2);
			}
			else {
				targetX=entityX[targetIndex]-(Main.gameScreen.screenWidth/2);
			}
		}
		// The camera first moves with the player, then eases toward the target at 8 px per tick
		// and snaps to it once within 8.
		cameraX+=playerX-prevPlayerX;
		if (cameraX>targetX+8) {
			cameraX-=8;
		}
		else if (cameraX<targetX-8) {
			cameraX+=8;
		}
		else if (cameraX<=targetX-1||cameraX>=targetX+1) {
			cameraX=targetX;
		}
		prevPlayerX=playerX;
		// The feet sit playerHeight below the middle of the screen.
		cameraY=playerY-(Main.gameScreen.screenHeight/2)-playerHeight;
		// Тряска во время борьбы
		if (playerState==1||playerState==2){
			// A remainder of nextInt by 2 is -1, 0 or 1, so struggles shake the view by -2, 0 or 2
			// px on each axis.
			Random random = new Random();
			cameraX += ((random.nextInt()%2*2));
			cameraY += ((random.nextInt()%2*2));
		}
		// Left clamp first, then right clamp, so the view never shows past the level's right edge.
		if (cameraX<0) cameraX=0;
		if (cameraX+Main.gameScreen.screenWidth>levelWidth*16) cameraX=(levelWidth*16)-Main.gameScreen.screenWidth;
	}
	
	/**
	 * Обрабатываем существ
	 */
	private void updateEnemies() {
		for (int i = 0; i < entityX.length; i++) {
			if (entityTypes[i]==0){
				// The walker that interrupted a struggle stays frozen for the rest of it.
				if (playerState==2&&(enemyIndex==i)) {
					continue;
				}
				entityX[i]+=entityData[i][0];
				// Попадание снарядом
				if (bubbleTimer==0
						&&attacking
						&&(attackX>=(entityX[i]-(hitWidth/2)))
						&&(attackX<(entityX[i]+(hitWidth/2)))
						&&(attackY<entityY[i])
						&&(attackY>=(entityY[i]-hitHeight))) {
					// A hit on a walker only shows a bubble from strings 50..55 and starts the hit
					// animation; the walker keeps moving. bubbleTimer 0 allows one bubble at a
					// time.
					Random random = new Random();							
					bubble = wrapText(Main.strings[50 + Math.abs(random.nextInt()) % 6]);
					bubbleTarget=i;
					bubbleTimer=25;
					attackFrame=1;
					attackTarget=i;
				}
				// A walker within a quarter screen of the struggle pushes the overlay away from
				// its side: a walker to the right gives -1.
				if (playerState==1&&
                        (Math.abs(entityX[i]-entityX[targetIndex])<=Main.gameScreen.screenWidth/4)&&
                            (Math.abs(entityY[i]-entityY[targetIndex])<=32)) {
					pushDirection=(entityX[i]>entityX[targetIndex])?-1:1;
				}
				// Существо подошло к месту борьбы
				if (playerState==1
						&&(Math.abs(entityX[i]-entityX[targetIndex])<=16)
						&&(Math.abs(entityY[i]-entityY[targetIndex])<=32)) {
					// If stepping back would leave the 16 px zone, the walker is held at its edge
					// and [3] rises, interrupting after more than 25 ticks; a walker already
					// deeper inside interrupts at once.
					if (Math.abs(
							((entityX[i]-entityData[i][0]))
							-entityX[targetIndex])>16){
							entityX[i]-=entityData[i][0];
							entityData[i][3]++;
							if (entityData[i][3]>25) {
								entityData[i][3]=25;
								playerState=2;
								frame=0;
								enemyIndex=i;
							}
				    }
				    else {
				    	playerState=2;
				    	frame=0;
				    	enemyIndex=i;
				    }
				}
				else {
					// Away from the struggle the counter is capped at 12 and falls 1 per tick to
					// 0; render shows an alert frame while it is 10 or more.
					if (entityData[i][3]>12){
						entityData[i][3]=12;
					}
					entityData[i][3]--;
					if (entityData[i][3]<0){
						entityData[i][3]=0;
					}
				}
				// Теперь двигаем
				if (entityX[i]<platformX[entityData[i][1]][entityData[i][2]]) {
					// Tracks the segment under the walker as it crosses points.
					entityData[i][2]--;
				}
				else if (entityX[i]>=platformX[entityData[i][1]][entityData[i][2]+1]) {
					entityData[i][2]++;
				}
				//Меняем его направление
				if (entityData[i][2]<0||entityData[i][2]>=platformX[entityData[i][1]].length-1) {
					// At either end the walker reverses, steps back onto the platform, and its
					// segment is clamped to the first or last.
					entityData[i][0] = -entityData[i][0];
					entityX[i] += entityData[i][0];
					entityData[i][2] = entityData[i][2] < 0 ? 0 : platformX[entityData[i][1]].length - 2;
				}
				// Позиционируем по оси У
				entityY[i]+=segmentOffset(entityX[i], entityY[i], entityData[i][1], entityData[i][2]);
			}		
			else if (entityTypes[i]==1){
				// Unfinished targets pick a random face 0..3 every 25 ticks.
				if (entityData[i][0]<4){	
					entityData[i][1]++;
					// Меняем выражение лица
					if (entityData[i][1]>=25){
						Random r=new Random();
						entityData[i][0]=(Math.abs(r.nextInt()))%4;
						entityData[i][1]=0;
					}
				}
				else if (entityData[i][0]==4){
					// A finished target with face 4 speaks (strings 42..47) only on the tick the
					// player enters its area, judged from x minus this tick's velX.
					if (speechTimer==0){
						if ((playerX+playerWidth)>=entityX[i]
								&&(playerX-playerWidth)<entityX[i]
										&&(playerY)>=(entityY[i]-16)
										&&(playerY-playerHeight)<entityY[i]) {
							// Реагируем, только если на прошлом шаге игрок был вне зоны
							if (!(((playerX+playerWidth-velX)>=entityX[i])
									&&(playerX-playerWidth-velX)<entityX[i])){
				            	Random random = new Random();							
				            	speech = wrapText(Main.strings[42 + Math.abs(random.nextInt()) % 6]);
				            	speechTimer = 25;
							}
						}
					}
				}
			}
			else if (entityTypes[i]==2||entityTypes[i]==5||entityTypes[i]==7||entityTypes[i]==8){
				// [3] is 0 once hit, after which the patroller is neither updated nor drawn.
				if (entityData[i][3]==1){
					if (!(playerState==4&&enemyIndex==i)){
						// Враг бегает туда-сюда
						entityX[i]+=entityData[i][0];
						entityData[i][4]=(entityData[i][4]+1)%9;
						if (entityX[i]<platformX[entityData[i][1]][entityData[i][2]]) {
							entityData[i][2]--;
						}
						else if (entityX[i]>=platformX[entityData[i][1]][entityData[i][2]+1]) {
							entityData[i][2]++;
						}
						// Меняем его направление
						if (entityData[i][2]<0||entityData[i][2]>=platformX[entityData[i][1]].length-1) {
							entityData[i][0] = -entityData[i][0];
							entityX[i] += entityData[i][0];
							entityData[i][2] = entityData[i][2] < 0 ? 0 : platformX[entityData[i][1]].length - 2;
						}
						entityY[i]+=segmentOffset(entityX[i], entityY[i], entityData[i][1], entityData[i][2]);
						// Collisions count only while the player walks normally on a platform
						// whose first two points differ, so climbers are skipped.
						if (playerState==0&&!caught&&onPlatform&&platformX[platformIndex][0]!=platformX[platformIndex][1]){
							// Столкновение с игроком
							if (((entityX[i]+(hitWidth/2))>=(playerX-(playerWidth/2)))
									&&((entityX[i]-(hitWidth/2))<(playerX+(playerWidth/2)))
									&&(entityY[i]>=playerY-playerHeight)
									&&(entityY[i]-16<playerY)){
								// Разворачиваем врага к игроку
								if (((entityX[i]<playerX)&&(entityData[i][0]<0))||((entityX[i]>playerX)&&(entityData[i][0]>0))) {
									// Turns the enemy to face the player before the collision
									// animation.
									entityData[i][0]=-entityData[i][0];
								}
								frame=0;
								velX=0;
								enemyIndex=i;
								playerState=4;
								// Skips the projectile test for a creature that has just caught
								// the player.
								continue;
							}
						}
						// Попадание снарядом останавливает врага
						if (attacking
								&&attackX>=entityX[i]-(hitWidth/2)
								&&attackX<entityX[i]+(hitWidth/2)
								&&attackY<entityY[i]
								&&attackY>=entityY[i]-hitHeight) {
							// A hit stops the patroller for good and shows a line from strings
							// 17..25.
							entityData[i][3]=0;
							attackFrame=1;
							attackTarget=i;
							Random random = new Random();							
							speech = wrapText(Main.strings[17 + Math.abs(random.nextInt()) % 9]);
							speechTimer = 25;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Particles live in screen space at ten times pixel scale: kinds 0..2 fall, kind 3 drifts
	 * right, and a new one may spawn each tick.
	 */
	private void updateParticles() {
		Random r = new Random();
		// Ends as the highest empty slot, which is where a new particle goes.
		int freeIndex=0;
		int used=0;
		for (int i = 0; i < particles.length; i++) {
			if (particles[i]==null) {
				freeIndex=i;
			}
			else {
				used++;
				// Moves by dx and dy, in tenths of a pixel.
				particles[i][1]+=particles[i][3];
				particles[i][2]+=particles[i][4];
				// Счетчик анимации
				if (particles[i][0]>=3){
					// Only kind 3 toggles its frame, which render turns into kind+2 when it is 1.
					particles[i][5]=(particles[i][5]+1)%2;
				}
				if (particles[i][0]<3) {
					// Движутся вниз
					if (r.nextInt()%3==0) {
						// One tick in three adds a random sideways push of -15..15, which then
						// decays by 1 per tick back to 0.
						particles[i][3]+=r.nextInt()%16;
					}
					if (particles[i][3]>0) {
						particles[i][3]--;
					}
					else if (particles[i][3]<0) {
						particles[i][3]++;
					}
					// Shifting by the camera's movement times 8 makes particles appear to lie
					// partly in the world.
					particles[i][1]+=(targetCameraX-cameraX)*8;
					particles[i][2]+=(targetCameraY-cameraY)*8;
					// Falling particles are freed once past the bottom of the screen.
					if (particles[i][2]>=Main.gameScreen.screenHeight*10){
						particles[i]=null;
					}
				}
				else {
					// Движутся вправо
					//Координаты в пикселях*10
					if (particles[i][0]==3){
					    // Kind 3 gets the same random jitter, applied vertically.
					    if (r.nextInt()%3==0) {
						particles[i][4]+=r.nextInt()%16;
					    }
					    if (particles[i][4]>0) {
						particles[i][4]--;
					    }
					    else if (particles[i][4]<0) {
						particles[i][4]++;
					    }
						particles[i][1]+=(targetCameraX-cameraX)*8;
						particles[i][2]+=(targetCameraY-cameraY)*8;
						if (particles[i][1]>=Main.gameScreen.screenWidth*10){
							particles[i]=null;
						}
					}
				}
			}
		}
		// With no free slot nothing spawns.
		if (used==particles.length) return;
		// Создаем новые партиклы
		int rand=(Math.abs(r.nextInt())%50);
		// A roll of 0..49 spawns only on 0..3, an 8% chance per tick, and the roll becomes the
		// kind.
		if (rand<4){
			particles[freeIndex]=new int[6];
			particles[freeIndex][5]=0;
			particles[freeIndex][0]=rand;
			if (rand<3){
				// Falling kinds start at a random x on the top edge and fall 1.6 px per tick.
				particles[freeIndex][1]=Math.abs(r.nextInt())%(Main.gameScreen.screenWidth*10);
				particles[freeIndex][2]=0;
				particles[freeIndex][3]=0;
				particles[freeIndex][4]=16;
			}
			else if (rand==3){
				// Kind 3 starts at a random height on the left edge and moves 3.2 px per tick.
				particles[freeIndex][1]=0;
				particles[freeIndex][2]=Math.abs(r.nextInt())%(Main.gameScreen.screenHeight*10);
				particles[freeIndex][3]=32;
				particles[freeIndex][4]=0;
			}
		}
	}
	
	/**
	 * Painting order is background, rear particles, tiles, barrier effect, player and creatures,
	 * projectile, pickups, front particles, bubbles, struggle overlay, status bar, menu, and then
	 * the phase overlay.
	 */
	public final void render(Graphics g) {
		//Если игра завершилась
		if (screenState==4) {
			// The final screen replaces everything else.
			g.drawImage(finalImage, (Main.gameScreen.screenWidth-finalImage.getWidth())/2, (Main.gameScreen.screenHeight-finalImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
            return;
		}
		// The background scrolls at half speed and is drawn twice so the wrap is covered: width
		// 200 with cameraX 500 draws at -50 and 150.
		g.drawImage(backImage, -((cameraX/2)%backImage.getWidth()), (Main.gameScreen.screenHeight-backImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		g.drawImage(backImage, backImage.getWidth()-((cameraX/2)%backImage.getWidth()), (Main.gameScreen.screenHeight-backImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		// Slots 0 and 1 are drawn behind the tiles and slots 2..4 in front.
		for (int i=0;i<particles.length/2;i++) {
			if (particles[i]!=null) {
				if (particles[i][5]==0){
			        addonSprites.drawFrame(g, particles[i][0],
					    particles[i][1]/10, particles[i][2]/10);
				}
				else {
				        addonSprites.drawFrame(g, particles[i][0]+(2*particles[i][5]),
						    particles[i][1]/10, particles[i][2]/10);
			     }
			}
		}
		// Рисуем тайлы
		//Пока тайл перед нами
		while (firstTile>0&&(tileX[firstTile-1]-cameraX)>=-64) {
			// Moves the scan start backward and then forward until the tile before it is more than
			// 64 px left of the view.
			firstTile--;
		}
		//Пока тайл позади нас
		while (firstTile<tileTypes.length-1&&(tileX[firstTile+1]-cameraX)<-64) {
			firstTile++;
		}
		for (int i = firstTile; i < tileTypes.length; i++) {
			if ((tileX[firstTile]-cameraX)>=Main.gameScreen.screenWidth+64) {
				break;
			}
			// Tiles far above or below the view are skipped.
			if ((tileY[i]-cameraY)<-48||(tileY[i]-cameraY)>Main.gameScreen.screenHeight+80) {
				continue;
			}
			if (tileTypes[i]!=255) {
				// Droppers are drawn after their drops, further down.
				if (!(tileTypes[i]>=36&&tileTypes[i]<=38))
				{
	                itemSprites.drawFrame(g, tileTypes[i], tileX[i]-cameraX, tileY[i]-cameraY);
				}
			}
			if (tileTypes[i]>=22&&tileTypes[i]<=25) {
				// Преграда рядом с игроком
				if (Math.abs(playerY-tileY[i])<64&&Math.abs(playerX-tileX[i])<32){
					// A barrier with its key collected uses up the key and starts the opening
					// effect; otherwise the player is pushed 32 px to its side.
					if (collected[tileTypes[i]-22]) {
						collected[tileTypes[i]-22]=false;
						effect[0]=0;
						effect[1]=tileTypes[i]-22;
						effect[2]=tileX[i];
						effect[3]=tileY[i];
						effect[4]=i;
					}
					else {
						// Complaints from strings 64..66 come only when no effect is running and
						// no speech is showing.
						if (effect[0]>=25) {
							if (speechTimer==0){
								Random random = new Random();							
								speech = wrapText(Main.strings[64 + Math.abs(random.nextInt()) % 3]);
								speechTimer = 25;
							}
						}
						// Не пропускаем игрока
						playerX=playerX>tileX[i]?tileX[i]+32:tileX[i]-32;
						// Cancels sideways input so the push is not undone in the next tick.
						leftKey=false;
						rightKey=false;
					}
				}
			}
			else if (tileTypes[i]>=26&&tileTypes[i]<=29){
				// A key is picked up within 16 px horizontally and 32 px of its centre vertically,
				// which hides the tile.
				if (Math.abs(playerY-tileY[i]-16)<32&&Math.abs(playerX-tileX[i])<16){
					collected[tileTypes[i]-26]=true;
					tileTypes[i]=255;
					Random random = new Random();							
					speech = wrapText(Main.strings[67 + Math.abs(random.nextInt()) % 5]);
					speechTimer = 25;
				}
			}
			else if (tileTypes[i]>=36&&tileTypes[i]<=38) {
				// Drop heights advance once per render call, at 4 px each.
				for (int j=0;j<tileRows[i].length;j++){
					// A drop reset above the dropper is shown as forming (frame 39) and is not
					// treated as falling.
					if (tileRows[i][j]<tileY[i]-16) {
						itemSprites.drawFrame(g, 39, tileX[i]-cameraX, tileY[i]+16-cameraY);
					}
					// Distance from the drop's tip, 32 px below its row, down to the nearest
					// platform.
					int[] found=findPlatform(tileX[i],tileRows[i][j]+32);
					if (tileRows[i][j]<tileY[i]-16) {
						found[2]=65536;
					}
					// At or past the platform the splash frame 41 is drawn at the landing point.
					if (found[2]<=0) {
						itemSprites.drawFrame(g, 41, tileX[i]-cameraX, tileRows[i][j]+found[2]+32-cameraY);
	                }
					else {
						// A falling drop, frame 40, catches the player if its tip lies within the
						// player's width and height, except while colliding or recovering.
						if (tileRows[i][j]>=tileY[i]-16)  {
	                        itemSprites.drawFrame(g, 40, tileX[i]-cameraX, tileRows[i][j]+32-cameraY);
							//Взаимодействуем с игроком
							if (!caught){
								if ((playerState!=4)&&(playerState!=3)){
									if (((playerX+(playerWidth/2))>=tileX[i])
											&&((playerX-(playerWidth/2))<tileX[i])
											&&(playerY>=tileRows[i][j]+32)
											&&(playerY-playerHeight)<tileRows[i][j]+32){
										caught=true;
										timer=25;
									}
								}
							}
	                    }
	                }
					// On landing the drop restarts 128 px above the dropper; example tileY 100: it
					// resets to -28 and forms for 28 frames before falling again.
					if (found[2]<4) {
						tileRows[i][j]=tileY[i]-128;
					}
					tileRows[i][j]+=4;
				}
                // The dropper itself is drawn over its drops.
                itemSprites.drawFrame(g, tileTypes[i], tileX[i]-cameraX, tileY[i]-cameraY);
			}
		}
		// The effect runs 25 frames and is drawn for the first 20; its type matches the key type
		// 0..3.
		if (effect[0]<25) {
			// 0 = таймер
			// 1 = тип
			// 2 = тайл Х
			// 3 = тайл У
			// 4 = индекс тайла
			if (effect[0]<20) {
		        // Restores the full clip, since drawSpeech leaves a small one set.
		        g.setClip(0, 0, Main.gameScreen.screenWidth, Main.gameScreen.screenHeight);
				if (effect[1]==0) {
					itemSprites.drawFrame(g, 26+(4*((effect[0]/3)%2)),
							effect[2]-cameraX, effect[3]-cameraY-16*3);
				}
				else if (effect[1]==1) {
					Random r=new Random();
					itemSprites.drawFrame(g, 27, effect[2]-cameraX+r.nextInt()%3, effect[3]-cameraY-16*3+r.nextInt()%3);
					for (int i=0;i<5;i++) {
						itemSprites.drawFrame(g, 33,
								effect[2]-cameraX+r.nextInt()%16,
								effect[3]-cameraY-16-(Math.abs(r.nextInt())%16));
					}
				}
				else if (effect[1]==2) {
					Random r=new Random();
					for (int i=0;i<5;i++) {
						itemSprites.drawFrame(g, 32,
								effect[2]-cameraX+r.nextInt()%16,
								effect[3]-cameraY-(Math.abs(r.nextInt())%16));
					}
				}
				else if (effect[1]==3) {
					itemSprites.drawFrame(g, 29,
							effect[2]-cameraX,
							effect[3]-cameraY-16*3+bobOffset*3);
				}
			}
			effect[0]++;
			// At 25 frames the barrier tile becomes 255, so it no longer blocks.
			if (effect[0]==25) {
				tileTypes[effect[4]]=255;
			}
		}
		// На вертикальной платформе игрок рисуется под существами
		int onLadder=0;
		// On a ladder creatures are drawn over the player; otherwise the player is drawn over
		// them.
		if (onPlatform&&(platformX[platformIndex].length==2&&(platformX[platformIndex][0]==platformX[platformIndex][1]))) {
			onLadder=1;
		}
		if (onLadder==0) {
			renderEnemies(g);
		}
		g.setClip(0, 0, Main.gameScreen.screenWidth, Main.gameScreen.screenHeight);
		if (caught){
			// Caught frames step 14→15→16 over 25 render calls, then the player goes to life loss.
			playerSprites.drawFrameMirrored(g, 14+((25-timer)*3/25),
					playerX-cameraX,
					playerY-cameraY,
					facingLeft);
			timer--;
			if (timer==0) {
				caught=false;
				playerState=3;
				frame=0;
				animCounter=0;
			}
		}
		else if (
				(playerState==0||playerState==4||playerState==5||(playerState==3&&((animCounter/3)%2)==0))
				&&(playerState!=4)
				){
		    //Нормальная отрисовка игрока
			if (frame>=32){
				// Throw frames 32..35 map to placement sets 0, 0, 1, 1.
				playerSprites.drawPlacementsMirrored(g, (frame/2)-16,
						playerX-cameraX,
						playerY-cameraY,
						facingLeft);
			}
			else {
				// Airborne: 7 rising and 8 falling; standing still on ground: 13; otherwise
				// frame/2, giving 0..3 walking and 4..6 climbing.
				playerSprites.drawFrameMirrored(g, (!onPlatform&&playerState!=5)?(velY<0?7:8)
						:((velX==0&&onLadder==0)?13:(frame/2)),
						playerX-cameraX,
						playerY-cameraY,
						facingLeft);
			}
		}
		if (onLadder!=0) {
			renderEnemies(g);
		}
		// Отрисовка снаряда и попадания
		if (attacking&&frame<32) {
			// A flying projectile is drawn itself; after a hit, the hit creature's reaction frames
			// play at half speed.
			if (attackFrame==0) {
				playerSprites.drawFrameMirrored(g, 12, attackX-cameraX, attackY-cameraY, attackStep<0);
			}
			else {
				if (entityTypes[attackTarget]==2||entityTypes[attackTarget]==7||entityTypes[attackTarget]==8) {
					bearSprites.drawFrameMirrored(g,
							(entityTypes[attackTarget]==2?26:(entityTypes[attackTarget]==7?30:34))
							+((attackFrame-1)/2), entityX[attackTarget]-cameraX, entityY[attackTarget]-cameraY, attackStep>0);
				}
				else if (entityTypes[attackTarget]==5) {
					boySprites.drawFrameMirrored(g, 11+((attackFrame-1)/2), entityX[attackTarget]-cameraX,
							entityY[attackTarget]-cameraY, attackStep>0);
				}
			}
		}
		//Рисуем пикапы
		//Пока пикап перед нами
		while (firstPickup>0&&(pickupX[firstPickup-1]-cameraX)>=-64) {
			// Same lazy scan as for tiles, which relies on pickups being in x order.
			firstPickup--;
		}
		//Пока пикап позади нас
		while (firstPickup<pickupTypes.length-1&&(pickupX[firstPickup+1]-cameraX)<-64) {
			firstPickup++;
		}
		for (int i = firstPickup; i < pickupTypes.length; i++) {
			if ((pickupX[firstPickup]-cameraX)>=Main.gameScreen.screenWidth+64) {
				break;
			}
			if ((pickupY[i]-cameraY)<-48||(pickupY[i]-cameraY)>Main.gameScreen.screenHeight+80) {
				continue;
			}
			if (pickupTypes[i]!=255) {
				itemSprites.drawFrame(g, pickupTypes[i], pickupX[i]-cameraX, pickupY[i]-cameraY);
			}
		}
		// Вторая половина партиклов рисуется поверх
		for (int i=(particles.length/2);i<particles.length;i++) {
			// Front particles; unlike the rear loop, the toggle always adds 2.
			if (particles[i]!=null) {
				if (particles[i][5]==0){
			        addonSprites.drawFrame(g, particles[i][0],
					    particles[i][1]/10, particles[i][2]/10);
				}
				else {
			        addonSprites.drawFrame(g, particles[i][0]+2,
					    particles[i][1]/10, particles[i][2]/10);
			    }
			}
		}
		//Текст нашего персонажа
		{
			// The player's speech shows only when no level message is active.
			if (messagePhase==-1){
				g.setClip(0, 0, Main.gameScreen.screenWidth, Main.gameScreen.screenHeight);
				int bubbleX=playerX-cameraX;
				// Keeps the bubble on screen: its left border starts at x-47, so 47 puts it at 0,
				// and its right border ends at x+57.
				if (bubbleX<47) {
					bubbleX=47;
				}
				if (bubbleX>Main.gameScreen.screenWidth-42-15) {
					bubbleX=Main.gameScreen.screenWidth-42-15;
				}
		        drawSpeech(g, speech, bubbleX,
				    playerY-playerHeight-5-cameraY);
			}
		}
		//Текст существ
		if (bubbleTimer>0){
			// Creature bubbles last 25 render calls.
			g.setClip(0, 0, Main.gameScreen.screenWidth, Main.gameScreen.screenHeight);
	        drawSpeech(g, bubble, entityX[bubbleTarget]-cameraX, entityY[bubbleTarget]-playerHeight-5-cameraY);
			bubbleTimer--;
		}
		// Struggle overlay, centred and shifted by scrollOffset, placed below the status bar.
		if (playerState==1){
			sexSprites.drawFrame(g, ((animCounter/3)%2)+(attackPower*2),
					(Main.gameScreen.screenWidth/2)+scrollOffset,
					barSprites.frames[0][4]);
			if (pushDirection>0){
				scrollOffset+=16;
			}
			else if (pushDirection<0){
				scrollOffset-=16;
			}
			// Limits the shift to half the free width so the overlay never leaves the screen.
			if (scrollOffset<-((Main.gameScreen.screenWidth-sexSprites.frames[0][3])/2)){
				scrollOffset=-((Main.gameScreen.screenWidth-sexSprites.frames[0][3])/2);
			}
			if (scrollOffset>(Main.gameScreen.screenWidth-sexSprites.frames[0][3])/2){
				scrollOffset=(Main.gameScreen.screenWidth-sexSprites.frames[0][3])/2;
			}
		}
		//Рисуем интерфейс
		barSprites.drawFrame(g, 0, 0, 0);
		// Up to 40 repeats of the bar piece from x 55: charge 5000 draws 20.
		barSprites.drawFrameRepeated(g, 1, 55, 0, (charge*40)/10000);
		g.setColor(0,0,0);
		// Lives, coins and remaining targets at fixed positions on the bar.
		Main.gameScreen.drawText(g, ""+lives, 24, 4);
		Main.gameScreen.drawText(g, ""+coins, 124, 4);
		Main.gameScreen.drawText(g, ""+enemyCount, 163, 4);
		//Меню
		g.setClip(0, 0, Main.gameScreen.screenWidth, Main.gameScreen.screenHeight);
		// The menu image sits in the bottom-right corner.
		g.drawImage(menuImage, Main.gameScreen.screenWidth, Main.gameScreen.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
		// Phase overlays end drawing for this frame.
		if (screenState==0) {
			 // Уровень
			g.drawImage(Main.menuScreen.selectedBubble, 
			Main.gameScreen.screenWidth/2, Main.gameScreen.screenHeight/2,
			Graphics.HCENTER|Graphics.VCENTER);
			//Рисуем информацию об уровне
			g.drawString(Main.strings[6]+" "+(level+1),
			Main.gameScreen.screenWidth/2,
			(Main.gameScreen.screenHeight-(Main.gameScreen.font.getHeight()))/2,
			Graphics.HCENTER|Graphics.TOP);
			return;
		}
		if (screenState==2) {
			 //Завершение уровня
			g.drawImage(Main.menuScreen.selectedBubble, 
			Main.gameScreen.screenWidth/2, Main.gameScreen.screenHeight/2,
			Graphics.HCENTER|Graphics.VCENTER);
			g.drawString(Main.strings[49],
			Main.gameScreen.screenWidth/2,
			(Main.gameScreen.screenHeight-(Main.gameScreen.font.getHeight()))/2,
			Graphics.HCENTER|Graphics.TOP);
			return;
		}
		if (screenState==3) {
			// While caught, the lose message waits until the timer is below 6.
			if (timer<6||!caught) {
				 //Проигрыш
				g.drawImage(Main.menuScreen.selectedBubble, 
				Main.gameScreen.screenWidth/2, Main.gameScreen.screenHeight/2,
				Graphics.HCENTER|Graphics.VCENTER);
				g.drawString(Main.strings[56],
				Main.gameScreen.screenWidth/2,
				(Main.gameScreen.screenHeight-(Main.gameScreen.font.getHeight()))/2,
				Graphics.HCENTER|Graphics.TOP);
				return;
			}
		}
	}
	
	/**
	 * Draws creatures and, as a side effect, advances the moving boxes once per call, then draws
	 * the message giver's bubble on top.
	 */
	private void renderEnemies(Graphics g) {
		int msgIndex=-1;
		for (int i = 0; i < entityTypes.length; i++) {
			// Ящики (тип 9 и выше) не отсекаются сверху и слева
			if ((entityTypes[i]<9&&(entityY[i]-cameraY)<-16)||(entityY[i]-cameraY)>(Main.gameScreen.screenHeight+80)) {
				// Boxes skip the top and left cut because their drawn position differs from their
				// origin.
				continue;
			}
			if ((entityTypes[i]<9&&(entityX[i]-cameraX)<-48)||(entityX[i]-cameraX)>(Main.gameScreen.screenWidth+48)) {
				continue;
			}
			g.setClip(0, 0, Main.gameScreen.screenWidth, Main.gameScreen.screenHeight);
			// The walker that interrupts is hidden during state 2.
			if (entityTypes[i]==0&&((playerState==2&&enemyIndex!=i)||(playerState!=2))) {
				// The pose uses the approach counter capped at 9, so five placement sets 0..4.
				int pose=entityData[i][3]<10?entityData[i][3]:9;
				if (entityData[i][0]<0){
				    bearSprites.drawPlacementsMirrored(g, pose/2,
						entityX[i]-cameraX, entityY[i]-cameraY, true);
				}
				else {
				    bearSprites.drawPlacementsMirrored(g, pose/2,
						entityX[i]-cameraX, entityY[i]-cameraY, false);
				}
				// At 10 or more an alert frame is added, chosen by walking direction.
				if (entityData[i][3]>=10) {
					if (entityData[i][0]<0){
				        bearSprites.drawFrame(g, 38,
						    entityX[i]-cameraX, entityY[i]-cameraY);
				    }
				    else {
				        bearSprites.drawFrame(g, 15,
						    entityX[i]-cameraX, entityY[i]-cameraY);
				    }
				}
			}
			else if (entityTypes[i]==1) {
				// During an interruption or a struggle the target gets placement 9 plus an
				// animated set.
				if (playerState==2&&(targetIndex==i)) {
					manSprites.drawPlacements(g, 9,
							entityX[i]-cameraX, entityY[i]-cameraY);
					manSprites.drawPlacements(g, 5+((frame/3)%3),
							entityX[i]-cameraX, entityY[i]-cameraY);
				}
				else if (playerState==1&&(targetIndex==i)) {
					manSprites.drawPlacements(g, 9,
							entityX[i]-cameraX, entityY[i]-cameraY);
					manSprites.drawPlacements(g, 10+((animCounter/3)%2)+(attackPower*2),
							entityX[i]-cameraX, entityY[i]-cameraY);
					
				}
				else {
					//Обычные состояния
					if (entityData[i][0]<4){
						// Faces 0..3 use their own sets, 4 uses set 8 and 5 uses set 4.
						manSprites.drawPlacements(g, entityData[i][0],
								entityX[i]-cameraX, entityY[i]-cameraY);
					}
					else if (entityData[i][0]==4) {
						manSprites.drawPlacements(g, 8,
								entityX[i]-cameraX, entityY[i]-cameraY);
					}
					else if (entityData[i][0]==5) {
						manSprites.drawPlacements(g, 4,
								entityX[i]-cameraX, entityY[i]-cameraY);
					}
				}
			}
			else if (entityTypes[i]==2&&entityData[i][3]==1) {
				// During a collision the enemy alternates two frames every 2 ticks; otherwise the
				// walk counter 0..8 gives frames 10..12.
				if (playerState==4&&(enemyIndex==i)){
					bearSprites.drawFrameMirrored(g, 13+((frame/2)%2),
							entityX[i]-cameraX, entityY[i]-cameraY, (entityData[i][0]<0));
				}
				else {
					bearSprites.drawFrameMirrored(g, 10+(entityData[i][4]/3),
							entityX[i]-cameraX, entityY[i]-cameraY, (entityData[i][0]<0));
				}
			}
			else if (entityTypes[i]==5&&entityData[i][3]==1) {
				if (playerState==4&&(enemyIndex==i)){
					boySprites.drawPlacementsMirrored(g, 3+((frame/2)%2),
							entityX[i]-cameraX, entityY[i]-cameraY, (entityData[i][0]<0));
				}
				else {
					boySprites.drawPlacementsMirrored(g, (entityData[i][4]/3),
							entityX[i]-cameraX, entityY[i]-cameraY, (entityData[i][0]<0));
				    // An extra layer is added that differs by walking direction.
				    boySprites.drawFrame(g, entityData[i][0]>0?4:10,
							entityX[i]-cameraX, entityY[i]-cameraY);
				}
			}
			// Старуха
			else if (entityTypes[i]==6) {
				// The giver's mouth toggles every 3 ticks while a message is on screen.
				msgIndex=i;
				grandmaSprites.drawPlacements(g,
						(messagePhase>=0&&message!=null?((messagePhase/3)%2):0),
						entityX[i]-cameraX, entityY[i]-cameraY);
			}
			else if (entityTypes[i]==7&&entityData[i][3]==1) {
				if (playerState==4&&(enemyIndex==i)){
					bearSprites.drawFrameMirrored(g, 19+((frame/2)%2),
							entityX[i]-cameraX, entityY[i]-cameraY, (entityData[i][0]<0));
				}
				else {
					bearSprites.drawFrameMirrored(g, 16+(entityData[i][4]/3),
							entityX[i]-cameraX, entityY[i]-cameraY, (entityData[i][0]<0));
				}
			}
			else if (entityTypes[i]==8&&entityData[i][3]==1) {
				if (playerState==4&&(enemyIndex==i)){
					bearSprites.drawFrameMirrored(g, 24+((frame/2)%2),
							entityX[i]-cameraX, entityY[i]-cameraY, (entityData[i][0]<0));
				}
				else {
					bearSprites.drawFrameMirrored(g, 21+(entityData[i][4]/3),
							entityX[i]-cameraX, entityY[i]-cameraY, (entityData[i][0]<0));
				}
			}
			// Движущийся ящик
			else if (entityTypes[i]>=9&&entityTypes[i]<=20) {
				// Boxes move once per render, by [3] per call, and reverse at 0 and 50: reaching
				// 50 flips the step to -1.
				int boxX=entityX[i]+(entityData[i][0]*entityData[i][2]/50);
				int boxY=entityY[i]+(entityData[i][1]*entityData[i][2]/50);
				// Подсвечиваем ящик, если игрок рядом
				int frameId=34;
				// The box is highlighted (frame 35) whenever the player could grab it.
				if ((Math.abs((playerX-boxX-8))<16)
				    &&((Math.abs((playerY-boxY))<16))
				){
					frameId++;
				}
				//Рисуем ящик
				itemSprites.drawFrame(g, frameId, boxX-cameraX, boxY-cameraY);
				//Двигаем ящик
				entityData[i][2]+=entityData[i][3];
				// Дошли до края?
				if (entityData[i][2]>=50||entityData[i][2]<=0){
					entityData[i][3]=-entityData[i][3];
				}
			}
		}
		// The message bubble is drawn after all creatures so it lies on top.
		if (msgIndex!=-1) {
			g.setClip(0, 0, Main.gameScreen.screenWidth, Main.gameScreen.screenHeight);
			// The first message's bubble follows the player's x, later ones the giver's; the
			// height always follows the giver.
			int bubbleX=firstMessage?playerX-cameraX:entityX[msgIndex]-cameraX;
			if (bubbleX<47) {
				bubbleX=47;
			}
			if (bubbleX>Main.gameScreen.screenWidth-42-15) {
				bubbleX=Main.gameScreen.screenWidth-42-15;
			}
			// Первое сообщение показывается над игроком
		    drawSpeech(g, message, bubbleX, entityY[msgIndex]-playerHeight-2-cameraY);
		}
	}
	
	/**
	 * Draws an 84-px wide white box with 7 px per line, centred on x with its bottom at y, framed
	 * by clipped pieces of msgImage, with a tail and the text.
	 */
	private void drawSpeech(Graphics g, String[] lines, int x, int y) {
		// A null array draws nothing, which is how bubbles are hidden.
		if (lines==null) return;
		
		// Raises the box so its bottom sits at y: three lines go up 21 px.
		y-=lines.length*7;
		g.setColor(0xFFFFFF);
		g.fillRect(x-42, y, 84, lines.length*7);
		//Закругляем углы
		g.setClip(x-42-5, y-5, 15, 5);
		// Each corner is a 15×5 window onto msgImage.
		g.drawImage(msgImage, x-42-5, y-5, Graphics.TOP|Graphics.LEFT);
		g.setClip(x+42, y-5, 15, 5);
		g.drawImage(msgImage, x+42-10, y-5, Graphics.TOP|Graphics.LEFT);
		g.setClip(x-42-5, y+(lines.length*7), 15, 5);
		g.drawImage(msgImage, x-42-5, y+(lines.length*7)-20, Graphics.TOP|Graphics.LEFT);
		g.setClip(x+42, y+(lines.length*7), 15, 5);
		g.drawImage(msgImage, x+42-10, y+(lines.length*7)-20, Graphics.TOP|Graphics.LEFT);
		//Горизонталь
		for (int i=x-42;;i+=15) {
			// Edges are drawn in 15 px pieces, and the last piece is cut to the remainder: 84 px
			// gives pieces at 0..75, the last one 9 px wide.
			int rest=x+42-i;
			g.setClip(i, y-5, rest>15?15:rest, 5);
			g.drawImage(msgImage, i-5, y-5, Graphics.TOP|Graphics.LEFT);
			g.setClip(i, y+(lines.length*7), rest>15?15:rest, 5);
			g.drawImage(msgImage, i-5, y+(lines.length*7)-20, Graphics.TOP|Graphics.LEFT);
			if (rest<=15) {
				break;
			}
		}
		//Вертикаль
		for (int i=y;;i+=15) {
			// Side pieces work the same way; one line (7 px) needs a single piece.
			int rest=y+(lines.length*7)-i;
			g.setClip(x-42-5, i, 15, rest>15?15:rest);
			g.drawImage(msgImage, x-42-5, i-5, Graphics.TOP|Graphics.LEFT);
			g.setClip(x+42, i, 15, rest>15?15:rest);
			g.drawImage(msgImage, x+42-10, i-5, Graphics.TOP|Graphics.LEFT);
			if (rest<=15) {
				break;
			}
		}
		//Хвостик облачка
		g.setClip(x+10, y+(lines.length*7)+4, 11, 10);
		// The tail sits 10 px right of centre under the box.
		g.drawImage(msgImage, x+10-25, y+(lines.length*7)+4, Graphics.TOP|Graphics.LEFT);
		// Lines are drawn 7 px apart from the box's left edge.
		for (int i=0;i<lines.length;i++) {
			Main.gameScreen.drawText(g, lines[i], x-42, y);
			y+=7;
		}
	}
	
	/**
	 * Soft keys -6 and -7, or any key on the final screen, go to the menu; all other keys only set
	 * flags for updatePlayer.
	 */
	public final void keyPressed(int id) {
		if (id != -6 && id != -7 && screenState != 4) {
		   int action = -1;
		   try
		   {
			  // Codes with no game action may throw; action then stays -1 and only keypad digits
			  // can set it.
			  action = Main.gameScreen.getGameAction(id);
		   }
		   catch(Exception ex)
		   {
			  CalraRel.out.println("Cannot getGameAction");
		   }
		   // Keypad digits override the device mapping: 2/4/6/8 are directions and 5 fires.
		   if (id == '2')
		   {
			  action = Canvas.UP;
		   }
		   if (id == '4')
		   {
			  action = Canvas.LEFT;
		   }
		   if (id == '6')
		   {
			  action = Canvas.RIGHT;
		   }
		   if (id == '8')
		   {
			  action = Canvas.DOWN;
		   }
		   if (id == '5')
		   {
			  action = Canvas.FIRE;
		   }
		   // 1 and 3 press up together with left or right, giving a diagonal jump.
		   if (id == '1')
		   {
			  leftKey = true;
			  action = Canvas.UP;
		   }
		   if (id == '3')
		   {
			  rightKey = true;
			  action = Canvas.UP;
		   }
		   switch (action)
		   {
			  case Canvas.UP:  
				 upKey = true;
				 break;
			  case Canvas.LEFT:  
				 leftKey = true;
				 break;
			  case Canvas.RIGHT:  
				 rightKey = true;
				 break;
			  case Canvas.DOWN:  
				 downKey = true;
				 break;
			  case Canvas.FIRE:  
				 actionKey = true;
				 break;
		   }
		}
		else {
			// The menu gets 0 from the final screen and 1 otherwise; music stops and all flags are
			// cleared so nothing stays held after returning.
			Main.menuScreen.open(screenState==4?0:1);
		    Main.musicPlayer.stopMusic();
			upKey = false;
			downKey = false;
			leftKey = false;
			rightKey = false;
			actionKey = false;
		}
	
	}

	/**
	 * Mirrors keyPressed, clearing the same flags for each key, including both flags set by 1 and
	 * 3.
	 */
	public final void keyReleased(int id) {
		int action = -1;
		try {
		  action = Main.gameScreen.getGameAction(id);
		}
		catch(Exception ex) {
		  CalraRel.out.println("Cannot getGameAction");
		}
		if (id == '2')
		{
		  action = Canvas.UP;
		}
		if (id == '4')
		{
		  action = Canvas.LEFT;
		}
		if (id == '6')
		{
		  action = Canvas.RIGHT;
		}
		if (id == '8')
		{
		  action = Canvas.DOWN;
		}
		if (id == '5')
		{
		  action = Canvas.FIRE;
		}
		if (id == '1')
		{
		  leftKey = false;
		  action = Canvas.UP;
		}
		if (id == '3')
		{
		  rightKey = false;
		  action = Canvas.UP;
		}
		switch (action)
		{
		  case Canvas.UP:  
			 upKey = false;
			 break;
		  case Canvas.LEFT:  
			 leftKey = false;
			 break;
		  case Canvas.RIGHT:  
			 rightKey = false;
			 break;
		  case Canvas.DOWN:  
			 downKey = false;
			 break;
		  case Canvas.FIRE:  
			 actionKey = false;
			 break;
		}
	
	}

	/**
	 * Makes the same call as the class's static initializer.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("q");
	}

	public static void staticSuperCleaningRoutine() {}

}
