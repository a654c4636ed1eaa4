package com.prirevik.zonacero;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

    public class GameView extends View {
        private static final int CYAN = Color.rgb(132, 164, 154);
        private static final int ORANGE = Color.rgb(224, 143, 63);
        private static final int RED = Color.rgb(201, 57, 48);
        private static final int GREEN = Color.rgb(119, 154, 93);
        private static final String[] DIFFICULTY_NAMES = {"Recluta", "Operador", "Zona Roja"};

        private BossEnemy finalBoss;
        private BossEnemy miniBoss;
        private Player player;
        /**
         * This paint is shared by every draw call. Each method sets its own colour and style and
         * switches back to FILL after stroking, and later calls rely on that.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Bitmap filtering and dithering smooth the ground tile where it is drawn scaled or at
         * fractional positions.
         */
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private Bitmap tileGround;
        /**
         * ui scales every layout size and text size given in base pixels.
         */
        private float ui = 1f, difficultyTextSize = 15f;

        private int sw = 1, sh = 1;

        /**
         * The hero arrays are parallel: index i is the same operator in names, roles, costs and
         * stats.
         */
        private final String[] heroNames = {"Mara Vega", "Dante Rook", "Lia Torres", "Iker Vale", "Nox Reyes"};
        private final String[] heroRoles = {"Exploradora urbana", "Blindado de brecha", "Tiradora móvil", "Ingeniero de drones", "Rastreador nocturno"};
        /**
         * Hero 0 costs nothing, so it can be the starting pick.
         */
        private final int[] heroCosts = {0, 220, 360, 540, 760};
        private final float[] heroHp = {105f, 135f, 90f, 100f, 95f};
        private final float[] heroSpeed = {245f, 205f, 285f, 230f, 255f};
        private final float[] heroDamage = {22f, 20f, 19f, 18f, 21f};
        /**
         * One flag per hero, and its length has to stay equal to the hero arrays.
         */
        private final boolean[] unlocked = new boolean[5];
        private int selectedHero = 0, coins = 0;
        private int upLife = 0, upPower = 0, upMagnet = 0, upLuck = 0;
        private int difficultyIndex = 1;

        private final RectF btnBack = new RectF(), btnUpgradeLife = new RectF(), btnUpgradePower = new RectF(), btnUpgradeMagnet = new RectF(), btnUpgradeLuck = new RectF();
        private final RectF[] difficultyButtons = {new RectF(), new RectF(), new RectF()};
        private final List<RectF> heroCards = new ArrayList<>();
        private final List<Bot> bots = new ArrayList<>();
        private final List<Bullet> bullets = new ArrayList<>();
        private final List<Pickup> pickups = new ArrayList<>();
        private final List<Obstacle> obstacles = new ArrayList<>();
        private final List<Particle> particles = new ArrayList<>();
        private final List<FloatingText> floatingTexts = new ArrayList<>();
        private final List<DataCore> dataCores = new ArrayList<>();
        private final List<AreaAttack> areaAttacks = new ArrayList<>();

        private float camX = 0f, camY = 0f;

        /**
         * life starts equal to maxLife, so the pair gives how much of the lifetime remains.
         */
        private static class FloatingText { String text; float x, y, life, maxLife, size; int color; FloatingText(String t, float x, float y, int c, float s, float l){text=t;this.x=x;this.y=y;color=c;size=s;life=l;maxLife=l;} }
        private static class DataCore { String name; float x, y, radius = 52f; boolean collected; DataCore(String n,float x,float y){name=n;this.x=x;this.y=y;} }
        private static class Particle { float x,y,vx,vy,life,maxLife,size; int color; Particle(float x,float y,float vx,float vy,int c,float l,float s){this.x=x;this.y=y;this.vx=vx;this.vy=vy;color=c;life=l;maxLife=l;size=s;} }
        private static class Obstacle { RectF rect; int kind; Obstacle(RectF r){this(r,0);} Obstacle(RectF r,int k){rect=r;kind=k;} }
        private static class Bullet { boolean fromPlayer; float x, y, vx, vy, homing, damage, ttl, radius, speed; int color; Bot target; }
        /**
         * Crates get a larger radius, 42, than other pickups, 28.
         */
        private static class Pickup { PickupType type; float x,y,radius; Pickup(PickupType t,float x,float y){type=t;this.x=x;this.y=y;radius=t==PickupType.CRATE?42f:28f;} }

        private void drawDifficultySelector(Canvas canvas) {
            // The count of 3 must match both difficultyButtons and DIFFICULTY_NAMES.
            for (int i = 0; i < 3; i++) {
                RectF r = difficultyButtons[i];
                boolean selected = i == difficultyIndex;
                int base = i == 0 ? GREEN : (i == 1 ? CYAN : RED);
                p.setStyle(Paint.Style.FILL);
                // The selected difficulty is drawn at roughly double opacity, 210 against 105.
                p.setColor(Color.argb(selected ? 210 : 105, Color.red(base), Color.green(base), Color.blue(base)));
                canvas.drawRoundRect(r, 10f*ui, 10f*ui, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth((selected ? 3f : 1.5f)*ui); p.setColor(selected ? Color.argb(230,255,239,177) : Color.argb(130,255,255,255));
                canvas.drawRoundRect(r, 10f*ui, 10f*ui, p); p.setStyle(Paint.Style.FILL);
                // Moving the y down by about a third of the text size brings the label's middle
                // near the button centre, e.g. 5.1 px for 15 px text.
                drawCentered(canvas, DIFFICULTY_NAMES[i], r.centerX(), r.centerY()+difficultyTextSize*0.34f, difficultyTextSize, Color.WHITE);
            }
        }

        private void drawHeroes(Canvas canvas) {
            layoutHeroCards(); drawButton(canvas, btnBack, "ATRÁS", Color.rgb(94,101,94), false);
            drawTitle(canvas, "Elige tu operador", 210*ui, 64*ui, 34*ui, ORANGE);
            drawSmall(canvas, "Cada operador tiene estadísticas, rol y habilidad propia. Toca una carta para equipar o desbloquear.", 210*ui, 100*ui, 17*ui, Color.rgb(222,224,211));
            drawSmall(canvas, "Monedas: "+coins, sw-230*ui, 64*ui, 22*ui, ORANGE);
            // Card i reads the hero arrays at the same index, so there must never be more cards
            // than the five heroes. The border shows state: orange when equipped, cyan when
            // unlocked, grey when locked.
            for(int i=0;i<heroCards.size();i++){ RectF r=heroCards.get(i); int border=selectedHero==i?ORANGE:(unlocked[i]?CYAN:Color.rgb(92,99,90)); drawGlassPanel(canvas,r,20f*ui,Color.argb(178,18,24,23)); p.setStyle(Paint.Style.STROKE);p.setStrokeWidth((selectedHero==i?4:2)*ui);p.setColor(border);canvas.drawRoundRect(r,20f*ui,20f*ui,p);p.setStyle(Paint.Style.FILL);
                drawHeroPreview(canvas,i,r.centerX(),r.top+104*ui,74f*ui,playerTint(i));
                drawCentered(canvas,heroNames[i],r.centerX(),r.top+195*ui,20f*ui,Color.WHITE); drawCentered(canvas,heroRoles[i],r.centerX(),r.top+226*ui,14f*ui,Color.rgb(205,211,196));
                // Stat bars are normalised against the highest values in the roster
                drawStatBar(canvas,"Vida",r.left+18*ui,r.top+258*ui,r.width()-36*ui,heroHp[i]/140f,RED);
                // The fastest hero, 285, fills 95% of a 300 bar, so no speed bar reaches full.
                drawStatBar(canvas,"Velocidad",r.left+18*ui,r.top+297*ui,r.width()-36*ui,heroSpeed[i]/300f,CYAN);
                drawStatBar(canvas,"Daño",r.left+18*ui,r.top+336*ui,r.width()-36*ui,heroDamage[i]/24f,ORANGE);
                if(unlocked[i]) drawCentered(canvas,selectedHero==i?"EQUIPADO":"TOCAR PARA EQUIPAR",r.centerX(),r.bottom-25*ui,15f*ui,selectedHero==i?ORANGE:GREEN);
                else drawCentered(canvas,"DESBLOQUEAR: "+heroCosts[i],r.centerX(),r.bottom-25*ui,15f*ui,coins>=heroCosts[i]?GREEN:Color.rgb(170,174,160)); }
        }

        private void drawArmory(Canvas canvas) {
            layoutUpgradeButtons(); drawButton(canvas,btnBack,"ATRÁS",Color.rgb(94,101,94),false);
            drawTitle(canvas,"Arsenal de supervivencia",210*ui,64*ui,34*ui,ORANGE); drawSmall(canvas,"Invierte monedas en mejoras que se sienten dentro de la partida.",210*ui,100*ui,17*ui,Color.rgb(222,224,211)); drawSmall(canvas,"Monedas: "+coins,sw-230*ui,64*ui,22*ui,ORANGE);
            RectF info=new RectF(76*ui,150*ui,sw*0.48f,sh-70*ui);drawGlassPanel(canvas,info,24*ui,Color.argb(182,18,24,23));
            // These lines multiply the upgrade levels by fixed per-level amounts, e.g. magnet
            // level 5 shows 140 px and luck level 3 shows 24%.
            drawTitle(canvas,"Tu equipo actual",info.left+30*ui,info.top+60*ui,26*ui,ORANGE); drawSmall(canvas,"+ Vida inicial: "+upLife*6+" HP",info.left+30*ui,info.top+110*ui,19*ui,Color.WHITE); drawSmall(canvas,"+ Daño base: "+upPower*2+" puntos",info.left+30*ui,info.top+148*ui,19*ui,Color.WHITE); drawSmall(canvas,"+ Radio de recolección: "+upMagnet*28+" px",info.left+30*ui,info.top+186*ui,19*ui,Color.WHITE); drawSmall(canvas,"+ Probabilidad de botín raro: "+upLuck*8+"%",info.left+30*ui,info.top+224*ui,19*ui,Color.WHITE); drawSmall(canvas,"Dirección nueva: más tierra, metal, humo y equipo táctico;",info.left+30*ui,info.top+300*ui,17*ui,Color.rgb(206,211,195)); drawSmall(canvas,"menos neón, menos fantasía y más sensación de shooter móvil.",info.left+30*ui,info.top+330*ui,17*ui,Color.rgb(206,211,195));
            // Luck is capped at 3 levels and the other upgrades at 5, and these caps set when each
            // row shows MAX.
            drawUpgrade(canvas,btnUpgradeLife,"Chaleco reforzado",upLife,5,costUpgrade(upLife,95),RED);drawUpgrade(canvas,btnUpgradePower,"Cañón calibrado",upPower,5,costUpgrade(upPower,110),ORANGE);drawUpgrade(canvas,btnUpgradeMagnet,"Bolsa táctica",upMagnet,5,costUpgrade(upMagnet,85),CYAN);drawUpgrade(canvas,btnUpgradeLuck,"Radar de suministros",upLuck,3,costUpgrade(upLuck,150),GREEN);
        }

        /**
         * If the player cannot afford the upgrade, the shortfall is shown, e.g. cost 190 with 150
         * coins reads FALTAN 40. Any level at or above max shows MAX instead of a price.
         */
        private void drawUpgrade(Canvas c,RectF r,String name,int level,int max,int cost,int color){drawGlassPanel(c,r,18f*ui,Color.argb(178,19,25,23));p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2f*ui);p.setColor(color);c.drawRoundRect(r,18f*ui,18f*ui,p);p.setStyle(Paint.Style.FILL);drawSmall(c,name+"  Nv. "+level+"/"+max,r.left+18*ui,r.centerY()+7*ui,18f*ui,Color.WHITE);String label=level>=max?"MAX":(coins>=cost?"COMPRAR "+cost:"FALTAN "+(cost-coins));drawSmall(c,label,r.right-145*ui,r.centerY()+7*ui,17f*ui,level>=max?GREEN:ORANGE);}
        private void drawTutorial(Canvas canvas){drawButton(canvas,btnBack,"ATRÁS",Color.rgb(94,101,94),false);RectF panel=new RectF(110*ui,105*ui,sw-110*ui,sh-80*ui);drawGlassPanel(canvas,panel,28f*ui,Color.argb(195,18,24,23));drawTitle(canvas,"Entrenamiento",panel.left+42*ui,panel.top+62*ui,34f*ui,ORANGE);float y=panel.top+125*ui;drawSmall(canvas,"1. Mueve con el joystick izquierdo. El operador apunta al enemigo más cercano con línea de visión.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=44*ui;drawSmall(canvas,"2. Mantén FUEGO para presionar más rápido. Usa la habilidad cuando la pelea se cierre.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=44*ui;drawSmall(canvas,"3. La zona de gas se encoge. Fuera del círculo perderás vida de forma constante.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=44*ui;drawSmall(canvas,"4. Rompe suministros y recoge botiquines, placas, cargadores, adrenalina, monedas y datos.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=44*ui;drawSmall(canvas,"5. Gana eliminando a todos los rivales antes de quedar atrapado en el cierre final.",panel.left+42*ui,y,20*ui,Color.WHITE);y+=70*ui;drawSmall(canvas,"Consejo: usa casas, contenedores y muros para cortar disparos y forzar duelos cortos.",panel.left+42*ui,y,20*ui,ORANGE);}

        /**
         * Order is back to front, with world items drawn in world coordinates under the camera
         * translation. The HUD, controls and damage feedback come after restore, so they stay
         * fixed on screen.
         */
        private void drawGame(Canvas canvas){if(player==null)return;updateCamera();canvas.save();canvas.translate(-camX,-camY);drawWorld(canvas);drawZone(canvas);drawExtraction(canvas);for(DataCore core:dataCores)drawDataCore(canvas,core);for(AreaAttack ability:areaAttacks)drawAreaAttack(canvas,ability);for(Pickup pickup:pickups)drawPickup(canvas,pickup);for(Obstacle o:obstacles)drawObstacle(canvas,o);for(Bullet b:bullets)drawBullet(canvas,b);for(Bot bot:bots)drawBot(canvas,bot);drawBossEnemy(canvas,miniBoss);drawBossEnemy(canvas,finalBoss);drawPlayer(canvas);for(Particle part:particles)drawParticle(canvas,part);for(FloatingText f:floatingTexts)drawFloatingText(canvas,f);canvas.restore();drawHud(canvas);drawControls(canvas);drawDamageFeedback(canvas);}
        private void drawWorld(Canvas canvas){
            if (tileGround != null) {
                int tw = tileGround.getWidth(), th = tileGround.getHeight();
                // Snapping to the tile grid and stepping back one tile covers the partial tile at
                // the left and top edges; the cast truncates toward zero, so negative camera
                // values also need that extra tile. With camX 300 and 128 px tiles, drawing starts
                // at x 128.
                int startX = (int)(camX / tw) * tw - tw, startY = (int)(camY / th) * th - th;
                // Ends one tile past the right and bottom screen edges, so the tiled ground leaves
                // no gap while the camera moves.
                int endX = (int)(camX + sw + tw), endY = (int)(camY + sh + th);
                for (int x = startX; x < endX; x += tw) for (int y = startY; y < endY; y += th) canvas.drawBitmap(tileGround, x, y, bitmapPaint);
            }
            // The world is a fixed 2400 by 1600 area. These two dark strips are the horizontal and
            // vertical roads.
            p.setStyle(Paint.Style.FILL); p.setColor(Color.rgb(38,39,36)); canvas.drawRect(0,650,2400,820,p); canvas.drawRect(960,0,1130,1600,p);
            // Centre-line dashes are 58 px long and repeat every 130 px along each road.
            p.setColor(Color.argb(95,188,164,93)); for(int x=20;x<2400;x+=130) canvas.drawRect(x,731,x+58,740,p); for(int y=20;y<1600;y+=130) canvas.drawRect(1042,y,1051,y+58,p);
            // Thin dark strips along one side of each road act as shadows.
            p.setColor(Color.argb(60,0,0,0)); canvas.drawRect(0,818,2400,842,p); canvas.drawRect(1130,0,1153,1600,p);
            p.setColor(Color.argb(95,82,86,78)); canvas.drawRoundRect(185,145,530,355,18,18,p); canvas.drawRoundRect(1710,170,2230,410,18,18,p); canvas.drawRoundRect(1560,1110,2180,1450,18,18,p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(Color.argb(90,24,26,24)); canvas.drawRoundRect(185,145,530,355,18,18,p); canvas.drawRoundRect(1710,170,2230,410,18,18,p); canvas.drawRoundRect(1560,1110,2180,1450,18,18,p); p.setStyle(Paint.Style.FILL);
            // Scattered ground details at fixed pseudo-random spots, skipped when well outside the view
            for(int i=0;i<76;i++){float x=(i*331+97)%2400,y=(i*211+43)%1600;if(x<=camX-120||x>=camX+sw+120||y<=camY-120||y>=camY+sh+120)continue;if(i%4==0){p.setColor(Color.argb(115,38,54,33));canvas.drawCircle(x,y,18+(i%5)*3,p);p.setColor(Color.argb(120,78,91,54));canvas.drawCircle(x+9,y-5,10,p);}else if(i%4==1){p.setColor(Color.argb(80,0,0,0));canvas.drawOval(x-28,y-11,x+28,y+11,p);}else if(i%4==2){p.setColor(Color.argb(135,76,62,45));canvas.drawRect(x-15,y-5,x+17,y+7,p);}else{p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);p.setColor(Color.argb(75,20,20,17));canvas.drawLine(x-21,y,x+19,y+8,p);p.setStyle(Paint.Style.FILL);}} 
            // The map border and a 240 px grid are drawn last, so they lie over the ground
            // details.
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(8); p.setColor(Color.argb(155,82,88,76)); canvas.drawRect(0,0,2400,1600,p); p.setStrokeWidth(2); p.setColor(Color.argb(45,210,180,105)); for(int x=0;x<=2400;x+=240)canvas.drawLine(x,0,x,1600,p); for(int y=0;y<=1600;y+=240)canvas.drawLine(0,y,2400,y,p); p.setStyle(Paint.Style.FILL);
        }

        private static class Bot extends CircleEntity { float hp, speed, damage, fireDelay, fireTimer, maxHp, spawnAge, facingDeg, brainTimer=1f, strafe=1f, preferredRange, aimError, firstShotDelay; int kind; Bot(float x,float y){super(x,y);} }
    }
