package com.prirevik.zonacero;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GameView extends View {
    private static final int CYAN = Color.rgb(132, 164, 154);
    private static final int ORANGE = Color.rgb(224, 143, 63);
    private static final int RED = Color.rgb(201, 57, 48);
    private static final int GREEN = Color.rgb(119, 154, 93);
    private static final int VIOLET = Color.rgb(163, 129, 86);
    /**
     * Every DIFF_ array is indexed by difficultyIndex, which must stay in 0..2. spawnBot clamps
     * the easy delta of -1 to 0, so the bot cap is 7 on easy and normal and 8 on hard.
     */
    private static final int[] DIFF_MAX_BOT_DELTA = {-1, 0, 1};
    private static final float[] DIFF_BOSS_HP = {0.75f, 1.0f, 1.3f};
    private static final float[] DIFF_BOSS_DAMAGE = {0.78f, 1.0f, 1.22f};
    private static final float[] DIFF_REWARD = {0.85f, 1.0f, 1.35f};

    private enum Screen { MENU, HEROES, ARMORY, TUTORIAL, PLAYING, PAUSED, END }
    private enum PickupType { MED, COIN, SHIELD, ENERGY, RAPID, CORE, CRATE }

    private static class Pickup {
        PickupType type; float x, y, radius;
        Pickup(PickupType type, float x, float y) { this.type=type; this.x=x; this.y=y; radius= type==PickupType.CRATE?42:28; }
    }
    private static class Obstacle {
        RectF rect; int kind;
        Obstacle(RectF rect) { this(rect, 0); }
        Obstacle(RectF rect, int kind) { this.rect=rect; this.kind=kind; }
    }
    private static class Bullet {
        int color; float damage; boolean fromPlayer; float homing, radius, speed; Bot target; float ttl, vx, vy, x, y;
    }
    private static class Bot extends CircleEntity {
        float aimError, damage, facingDeg, fireDelay, fireTimer, firstShotDelay, hp; int kind;
        float maxHp, preferredRange, spawnAge, speed; float strafe=1f; float brainTimer=1f;
        Bot(float x,float y){super(x,y);}
    }
    private static class BossEnemy extends CircleEntity {
        float damage, facingDeg, fireDelay, fireTimer, grenadeDelay, grenadeTimer, hp, maxHp, preferredRange, specialDelay, specialTimer, speed;
        String name; boolean finalBoss;
        BossEnemy(String name,float x,float y,boolean finalBoss){super(x,y);this.name=name;this.finalBoss=finalBoss;}
    }

    private BossEnemy finalBoss;
    private int sndAbility, sndDefeat, sndShot, sndVictory;
    private Screen screen = Screen.MENU;
    private boolean endVictory = false;

    private boolean matchFinished = false;
    private Player player;
    private int sw = 1, sh = 1;
    private int selectedHero = 0;
    private int coins = 0, xp = 0, wins = 0, upPower = 0;
    private int difficultyIndex = 1;
    private final List<Bot> bots = new ArrayList<>();
    private final List<Bullet> bullets = new ArrayList<>();
    private final List<Pickup> pickups = new ArrayList<>();
    /**
     * Pickups created while pickupsIterating is set wait here instead of changing the list being
     * walked. The cap of 85 counts both lists.
     */
    private final List<Pickup> pendingPickups = new ArrayList<>();
    private boolean pickupsIterating = false;
    private final List<Obstacle> obstacles = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();

    private float camX = 0, camY = 0;
    private float matchTime = 0;
    private float botAggroDelay = 0;
    private int kills = 0, matchCoins = 0, matchXp = 0, bestCombo = 0;
    private float assistSpawnPauseTimer = 0f;
    private int dataCoresCollected = 0;
    private float extractionX = 0, extractionY = 0;
    private boolean extractionActive = false;
    private boolean extractionUnlocked = false;
    private boolean finalBossSpawned = false;
    private boolean finalBossDefeated = false;
    private float extractionProgress = 0f;
    private float centerMessageTime = 0f;
    private String centerMessage = "";
    private int centerMessageColor = ORANGE;
    private int botsSpawned = 0;
    private int targetBotsThisMatch = 0;
    private float endRewardCoins = 0f, endRewardXp = 0f;
    private String endTitle = "", endSubtitle = "";
    private String defeatReason = "Fuiste derribado.";
    private float joyDx = 0f, joyDy = 0f;

    private void spawnFinalBoss() {
        if (finalBossSpawned || finalBossDefeated || matchFinished) return;
        finalBossSpawned = true;
        // The boss's arrival locks extraction again and clears its progress.
        extractionUnlocked = false;
        extractionProgress = 0f;
        float bx, by;
        // Primer intento: junto a la zona de extraccion, girado respecto al jugador.
        float ang = (float)Math.atan2(player.y - extractionY, player.x - extractionX) + 0.8f;
        bx = clamp(extractionX + (float)Math.cos(ang) * 185f, 100, 2300);
        by = clamp(extractionY + (float)Math.sin(ang) * 185f, 100, 1500);
        if (!canSpawnAt(bx, by, 62f)) {
            float[] p = findBossSpawnPoint(true);
            bx = p[0]; by = p[1];
        }
        finalBoss = new BossEnemy("Custodio de la Zona", bx, by, true);
        finalBoss.maxHp = 620f * DIFF_BOSS_HP[difficultyIndex];
        finalBoss.hp = finalBoss.maxHp;
        finalBoss.radius = 58f;
        finalBoss.speed = (difficultyIndex == 2 ? 96f * 1.1f : 96f);
        finalBoss.damage = 14.5f * DIFF_BOSS_DAMAGE[difficultyIndex];
        finalBoss.fireDelay = difficultyIndex == 0 ? 2.25f : (difficultyIndex == 2 ? 1.62f : 1.9f);
        finalBoss.specialDelay = difficultyIndex == 0 ? 8.8f : (difficultyIndex == 2 ? 6.2f : 7.4f);
        finalBoss.grenadeDelay = difficultyIndex == 0 ? 6.8f : (difficultyIndex == 2 ? 4.6f : 5.5f);
        finalBoss.preferredRange = 430f;
        finalBoss.fireTimer = 1.10f;
        finalBoss.specialTimer = 5.5f;
        finalBoss.grenadeTimer = 3.4f;
        // Math.max only extends a pause or delay that is already running.
        assistSpawnPauseTimer = Math.max(assistSpawnPauseTimer, 10f);
        botAggroDelay = Math.max(botAggroDelay, 2.5f);
        // Al llegar el jefe, el jugador recibe un minimo de vida y escudo segun la dificultad.
        player.hp = Math.max(player.hp, player.maxHp * (difficultyIndex == 2 ? 0.58f : 0.72f));
        player.shield = Math.max(player.shield, Math.min(player.maxShield, difficultyIndex == 2 ? 28f : 48f));
        showCenterMessage("EL CUSTODIO HA LLEGADO", RED, 3.0f);
        play(sndAbility, 0.42f);
        burst(finalBoss.x, finalBoss.y, RED, 52, 260f);
    }

    private float[] findBossSpawnPoint(boolean nearExtraction) {
        // The ring is centred on the extraction zone only when it is active; otherwise it is
        // centred on the player.
        float baseX = nearExtraction && extractionActive ? extractionX : player.x;
        float baseY = nearExtraction && extractionActive ? extractionY : player.y;
        float minR = nearExtraction ? 120f : 560f;
        float maxR = nearExtraction ? 260f : 820f;
        for (int i = 0; i < 100; i++) {
            float a = randomRange(0, (float)(Math.PI * 2));
            float d = randomRange(minR, maxR);
            float x = clamp(baseX + (float)Math.cos(a) * d, 120, 2280);
            float y = clamp(baseY + (float)Math.sin(a) * d, 120, 1480);
            if (canSpawnAt(x, y, nearExtraction ? 62f : 48f)) return new float[]{x, y};
        }
        // After 100 failed tries this fixed offset is returned without a canSpawnAt check.
        return new float[]{clamp(baseX + 220f, 120, 2280), clamp(baseY + 120f, 120, 1480)};
    }

    private void showCenterMessage(String msg, int color, float time) {
        centerMessage = msg; centerMessageColor = color; centerMessageTime = time;
    }

    private void finishMatch(boolean victory) {
        // Rewards, wins and the save happen at most once per match.
        if (matchFinished) return;
        matchFinished = true;
        endVictory = victory;
        screen = Screen.END;
        resetControls();

        // With matchCoins 40, 10 kills, combo 5, 120 s, 3 cores, the boss killed and a victory,
        // this is 40+80+15+20+54+90+80 = 379. On hard, 379 × 1.35 = 511.65, which is truncated to
        // 511.
        int baseCoins = matchCoins + kills * 8 + bestCombo * 3 + (int)(matchTime / 6f) + dataCoresCollected * 18 + (finalBossDefeated ? 90 : 0) + (victory ? 80 : 18);
        int baseXp = matchXp + kills * 11 + bestCombo * 4 + (int)(matchTime / 3f) + dataCoresCollected * 14 + (finalBossDefeated ? 120 : 0) + (victory ? 95 : 22);
        // The multiplied values are truncated toward zero.
        int rewardCoins = (int)(baseCoins * DIFF_REWARD[difficultyIndex]);
        int rewardXp = (int)(baseXp * DIFF_REWARD[difficultyIndex]);

        endRewardCoins = rewardCoins;
        endRewardXp = rewardXp;
        coins += rewardCoins;
        xp += rewardXp;
        if (victory) wins++;
        saveProgress();

        endTitle = victory ? "\u00a1EXTRACCI\u00d3N COMPLETA!" : "HAS CA\u00cdDO EN LA ZONA";
        endSubtitle = victory
                ? "Nucleos " + dataCoresCollected + "/3  Jefe eliminado: " + (finalBossDefeated ? "Si" : "No") + "  Dificultad: " + difficultyName()
                : defeatReason;
        play(victory ? sndVictory : sndDefeat, 0.38f);
        burst(player.x, player.y, victory ? ORANGE : RED, 40, 220f);
    }

    private void spawnObstacles() {
        float[][] fixed = {
            {190,170,185,90,1}, {360,260,180,70,0}, {690,205,135,120,2},
            {1260,165,210,70,0}, {1760,220,280,115,1}, {2050,350,130,72,2},
            {260,970,230,105,1}, {620,1110,160,66,0}, {820,910,100,180,2},
            {1230,940,185,80,0}, {1600,1190,250,120,1}, {1990,1260,140,78,2}
        };
        for (float[] f : fixed) {
            RectF r = new RectF(f[0], f[1], f[0]+f[2], f[1]+f[3]);
            // Each row is left, top, width, height, kind. Rows too close to the spawn are dropped.
            if (!rectTooCloseToSpawn(r)) obstacles.add(new Obstacle(r, (int)f[4]));
        }
        for (int i=0;i<22;i++) {
            float w=randomRange(84,220), h=randomRange(54,145);
            // Subtracting w and h keeps the whole rectangle inside 120..2280 by 120..1480.
            // Rejected rectangles are not retried, so the count varies.
            float x=randomRange(120,2280-w), y=randomRange(120,1480-h);
            RectF r=new RectF(x,y,x+w,y+h);
            if (!rectTooCloseToSpawn(r)) obstacles.add(new Obstacle(r,i%3));
        }
    }

    private boolean spawnBot(int index) {
        if (player == null || bots.size() >= 7 + Math.max(0, DIFF_MAX_BOT_DELTA[difficultyIndex])) return false;
        // A target of 0 means no per-match limit.
        if (targetBotsThisMatch > 0 && botsSpawned >= targetBotsThisMatch) return false;
        float x,y; int tries=0;
        float minSpawnDistance = minBotSpawnDistance();
        do {
            x=randomRange(150,2250); y=randomRange(150,1450); tries++;
        } while ((!canSpawnAt(x,y,36f) || distance(x,y,player.x,player.y) < minSpawnDistance || tooCloseToOtherBotSpawn(x,y)) && tries<160);
        if (!canSpawnAt(x,y,36f) || distance(x,y,player.x,player.y) < minSpawnDistance || tooCloseToOtherBotSpawn(x,y)) return false;
        Bot b=new Bot(x,y); b.kind=index%3;
        int phase = difficultyPhase();
        float phaseHpScale = phase == 0 ? 0.72f : phase == 1 ? 0.84f : phase == 2 ? 0.98f : 1.08f;
        float phaseSpeedScale = phase == 0 ? 0.80f : phase == 1 ? 0.90f : phase == 2 ? 1.00f : 1.08f;
        // With 10 wins this is 1.18. It caps at 1.35 from 20 wins on, and the speed factor caps at
        // 1.15 from 25 wins.
        float progress = 1f+Math.min(0.35f,wins*0.018f);
        b.maxHp=(b.kind==0?70:b.kind==1?82:92)*phaseHpScale*progress; b.hp=b.maxHp;
        b.speed=(b.kind==0?212:b.kind==1?190:175)*phaseSpeedScale*(1f+Math.min(0.15f,wins*0.006f)); b.damage=(b.kind==0?12:b.kind==1?10:15)*progress; b.fireDelay=(b.kind==1?0.92f:1.18f)*(phase==0?1.18f:phase==1?1.08f:phase==2?1.0f:0.92f); b.preferredRange=b.kind==2?420:310;
        b.radius = 29f; b.spawnAge=0f; b.firstShotDelay=firstShotDelayForPhase(); // Primer disparo retrasado segun la fase
        // A random 0.4–1.4 s on top of the first-shot delay keeps bots from firing together.
        b.aimError=randomRange(-18f,18f); b.fireTimer=b.firstShotDelay+randomRange(0.4f,1.4f); bots.add(b);
        return true;
    }

    private float minBotSpawnDistance() {
        switch (difficultyPhase()) {
            case 0: return 900f;
            case 1: return 800f;
            default: return 720f;
        }
    }

    private float firstShotDelayForPhase() {
        switch (difficultyPhase()) {
            case 0: return randomRange(5.2f, 7.2f);
            case 1: return randomRange(3.4f, 5.2f);
            case 2: return randomRange(2.0f, 3.4f);
            default: return randomRange(1.2f, 2.4f);
        }
    }

    private boolean tooCloseToOtherBotSpawn(float x, float y) {
        for (Bot other : bots) if (distance(x, y, other.x, other.y) < 240f) return true;
        return false;
    }

    private void spawnPickup(PickupType type, float x,float y) {
        if (pickups.size()+pendingPickups.size() >= 85) return;
        // The clearance is a little larger than the Pickup radius of 42 or 28.
        float r = type==PickupType.CRATE ? 46f : 30f;
        // The requested point is tried first. Then up to 17 random points anywhere on the map are
        // tried, and the pickup is dropped if none fits.
        float px=clamp(x,70,2330), py=clamp(y,70,1530);
        for(int i=0;i<18;i++){
            if(canSpawnAt(px,py,r)){ addPickup(new Pickup(type,px,py)); return; }
            px=randomRange(100,2300); py=randomRange(100,1500);
        }
        // Si no hay hueco libre, se descarta.
    }

    private void addPickup(Pickup pickup) {
        if (pickupsIterating) pendingPickups.add(pickup);
        else pickups.add(pickup);
    }

    private void shootAt(float tx, float ty, boolean fromPlayer, float sx, float sy, float speed, float damage, int color, Bot target, float homing) {
        // At 90 bullets the shot is dropped silently.
        if (bullets.size() >= 90) return;
        // The 0.001 avoids dividing by zero when the target equals the source. The bullet then
        // barely moves.
        float dx=tx-sx, dy=ty-sy, len=(float)Math.sqrt(dx*dx+dy*dy)+0.001f;
        Bullet b=new Bullet(); b.x=sx; b.y=sy; b.speed=speed; b.vx=dx/len*speed; b.vy=dy/len*speed; b.damage=damage; b.color=color;
        // Enemy bullets never home.
        b.radius=fromPlayer?8.5f:7.0f; b.ttl=1.65f; b.fromPlayer=fromPlayer; b.target=target; b.homing=fromPlayer?homing:0f; bullets.add(b);
        play(sndShot, fromPlayer?0.10f:0.07f);
    }



    private void useAbility() {
        if (player==null || player.abilityCd>0 || screen!=Screen.PLAYING) return;
        // The cooldown starts before the effect runs.
        player.abilityCd=player.abilityCdMax; play(sndAbility,.35f);
        switch(selectedHero){
            case 0:{ // Deslizamiento tactico: dash con estela que dana a los bots atravesados
                // The direction comes from the joystick, then the nearest bot within 900, then +x.
                float dx=joyDx, dy=joyDy; Bot t=nearestBot(player.x,player.y,900); if((dx==0&&dy==0)&&t!=null){dx=t.x-player.x; dy=t.y-player.y;}
                float len=(float)Math.sqrt(dx*dx+dy*dy); if(len<0.01f){dx=1;dy=0;len=1;}
                dx/=len; dy/=len; float oldX=player.x, oldY=player.y;
                // Nine 28-unit moves give up to 252 units, each passing through moveCircle.
                for(int i=0;i<9;i++) moveCircle(player,dx*28f,dy*28f);
                player.invuln=.75f;
                // Dana a los bots cercanos a la trayectoria del dash.
                for(Bot bo:new ArrayList<>(bots)) if(lineDistance(bo.x,bo.y,oldX,oldY,player.x,player.y)<80f){bo.hp-=55f+upPower*3f;burst(bo.x,bo.y,CYAN,14,95f);if(bo.hp<=0)killBot(bo);} 
                for(int i=0;i<24;i++)particles.add(new Particle(oldX+i*dx*10,oldY+i*dy*10,randomRange(-50,50),randomRange(-50,50),CYAN,.55f,10));
                break; }
            case 1:{ // Coraza activa: restaura escudo y empuja y dana a los bots cercanos
                // The 0.001 guards against a bot exactly on the player.
                restorePlayerShield(72f); player.invuln=.35f; for(Bot bo:new ArrayList<>(bots)){float d=distance(player.x,player.y,bo.x,bo.y); if(d<260f){bo.hp-=38f+upPower*2f;float ux=(bo.x-player.x)/(d+.001f), uy=(bo.y-player.y)/(d+.001f);bo.x+=ux*70f;bo.y+=uy*70f;burst(bo.x,bo.y,ORANGE,10,90f); if(bo.hp<=0)killBot(bo);}} burst(player.x,player.y,GREEN,36,210f); break; }
            case 2:{ // Modo adrenalina: disparo rapido temporal
                player.rapidTime=7.2f; player.invuln=.28f; burst(player.x,player.y,VIOLET,30,170f); addText("ADRENALINA",player.x,player.y-85,VIOLET,20,1f); break; }
            case 3:{ // Rotura de galeria: rafaga de 12 proyectiles teledirigidos en circulo
                // Twelve bullets 30° apart each home on the bot nearest to a point 300 units along
                // their own direction. They are added directly, so the 90-bullet cap and the shot
                // sound do not apply.
                for(int i=0;i<12;i++){double a=i*Math.PI*2/12;Bullet b=new Bullet();b.x=player.x;b.y=player.y;b.speed=620;b.vx=(float)Math.cos(a)*b.speed;b.vy=(float)Math.sin(a)*b.speed;b.damage=26+upPower*2f;b.color=VIOLET;b.radius=8.5f;b.ttl=1.45f;b.fromPlayer=true;b.target=nearestBot(player.x+(float)Math.cos(a)*300,player.y+(float)Math.sin(a)*300,800);b.homing=7.8f;bullets.add(b);} burst(player.x,player.y,VIOLET,24,180f); break; }
            case 4:{ // Sangre el desafio: recuperas vida segun el dano que infliges en corto alcance
                // Heals 34% of the damage dealt. For example, three bots at upPower 0 give 44 × 3
                // × 0.34 = 44.88, shown as 44.
                float healed=0; for(Bot bo:new ArrayList<>(bots)){float d=distance(player.x,player.y,bo.x,bo.y); if(d<390f){float dmg=44f+upPower*3f;bo.hp-=dmg;healed+=dmg*.34f;burst(bo.x,bo.y,RED,12,105f); if(bo.hp<=0)killBot(bo);} }
                healPlayer(healed);player.invuln=.30f;burst(player.x,player.y,RED,30,190f);addText("RECUPERA +"+(int)healed,player.x,player.y-85,RED,20,1f);break; }
        }
    }

    private void updateCamera(){
        if(player==null)return;
        // The map is 2400 by 1600. Math.max keeps the clamp range valid when the screen is larger
        // than the map.
        float targetX=clamp(player.x-sw*.5f,0,Math.max(0,2400-sw));
        float targetY=clamp(player.y-sh*.5f,0,Math.max(0,1600-sh));
        // The camera snaps at match start, or when the target is more than 55% of a screen away,
        // so it never slides across the map. Otherwise it closes 18% of the gap per call, which
        // depends on the frame rate.
        if(matchTime<0.1f||Math.abs(targetX-camX)>sw*.55f||Math.abs(targetY-camY)>sh*.55f){camX=targetX;camY=targetY;}
        else{camX=lerp(camX,targetX,.18f);camY=lerp(camY,targetY,.18f);}
    }
}
