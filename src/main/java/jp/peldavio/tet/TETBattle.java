/*
 * Runs the per-frame loop of a networked battle: one scheduled thread calls upDate about 24 times
 * a second, and each call exchanges state over UDP, advances gauges and status timers for the
 * units this device controls, and checks whether the battle is over. The host owns the frame
 * counter, the end-battle timer and the shared command list, and broadcasts them; clients
 * overwrite their copies in receiveSystemData. Every HP change goes through setDmgSystem, which
 * takes either a signed HP delta or a sentinel code, clamps HP, then updates labels and the
 * per-attacker counters sent to peers. Subclasses supply the damage rules, command handling,
 * message encoding and the reaction to HP changes. setInstance must run before startLoop, because
 * upDate reads the arrays and services copied there.
 */
package jp.peldavio.tet;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class TETBattle
{
    public static final long FPS = 24;
    /**
     * Integer division gives 1000000 / 24 = 41666 microseconds per tick, so scheduleAtFixedRate
     * fires about 24 times a second.
     */
    private static final long INTERVAL = 1000000L / FPS; // マイクロ秒基準

    /**
     * Frame counter. The host increments it in upDate, and a client overwrites it from the host's
     * system data. upDate compares it with upDateCountSave to find how many frames have passed.
     */
    public long upDateCount;
    /**
     * Value of endBattleSec at which checkEndBattle calls endBattle with the current result.
     */
    private static int END_BATTLE_SEC = 8;
    /**
     * Counts down once every FPS frames. While it is above zero, units are not updated and the
     * host does not process the command list.
     */
    private int readySec = 4;
    private int readySecCount;
    public boolean upDatePauseFlag; // host: trueの間は入力待ちで一時停止
    /**
     * When true, the host keeps advancing upDateCount while paused for input, so clients still see
     * time move.
     */
    public boolean upDateCountNoPause;

    private TETActivityBase tetActivity;
    protected TETUdp udp;
    protected Handler handler;
    protected TETSound sound;
    private TETDataUnit[] tetUnitData;
    private TETDataUnit[] tetPlayerData;
    private TETDataUnit[] tetEnemyData;
    private TETDataUnit[] tetConnectData;
    private TETDataUnit tetMy;

    private ScheduledExecutorService executor;

    private long reviveCheckCount;
    private int disconnectCheckInterval;

    /**
     * Frame count seen at the previous upDate. The difference from upDateCount is the number of
     * frames to apply.
     */
    private long upDateCountSave;
    /**
     * Last endBattleSec that checkEndBattle handled, so its work runs only when the value changes.
     */
    private int endBattleSecSave;
    private int timeUpCount;
    private int endBattleCheckCount;

    /**
     * Set once a result has appeared, so endBattleSec is then counted up each second instead of
     * being set again.
     */
    private boolean endBattleSecUpDateFlag;

    /**
     * Version number of sendDoCmdListData. Clients apply the list only when this number changes.
     */
    private int sendDoCmdListIdx;
    private String sendDoCmdListData = "0";

    public boolean endBattleFlag;
    private boolean timeUpFlag;

    /**
     * Separator between records in unit data and between fields in system data.
     */
    private static final String TAG_DATA = "TiG";

    /**
     * End-of-battle countdown driven by the host; clients take the value from system data.
     */
    int endBattleSec;

    /**
     * Sentinel codes passed to setDmgSystem in place of a signed HP delta. checkSpDamage keeps
     * computed amounts off these values.
     */
    private static final int DMG_NONE = 0;
    private static final int DMG_MISS = 148;
    private static final int DMG_DEATH = 248;

    private static final int DMG_POISON1 = 348;
    private static final int DMG_POISON2 = 448;
    private static final int DMG_REV1_SUCCESS = 548; // 30%で復活
    private static final int DMG_REV1_FAILURE = 648; // 復活失敗
    private static final int DMG_REV2_SUCCESS = 748; // 100%で復活
    private static final int DMG_INVALID = 848;

    /**
     * Fractions of maxHp used for poison ticks and revival heals.
     */
    private static final float DMG_RATE_POISON1 = 0.05f;
    private static final float DMG_RATE_POISON2 = 0.1f;
    private static final float DMG_RATE_REV1 = 0.3f;
    private static final float DMG_RATE_REV2 = 1f;

    /**
     * Non-enemy units that dealt recent damage, without duplicates by idx; it is no longer changed
     * once the enemies are all down.
     */
    protected ArrayList<TETDataUnit> lastAttackUnit = new ArrayList<>();

    protected TETBattle()
    {

    }

    public boolean isBattleStart()
    {
        return readySec <= 0;
    }

    public void setInstance( Context context )
    {
        tetActivity = (TETActivityBase)context;
        handler = tetActivity.handler;
        udp = tetActivity.udp;
        sound = tetActivity.sound;

        tetUnitData = tetActivity.tetUnitData;
        tetPlayerData = tetActivity.tetPlayerData;
        tetEnemyData = tetActivity.tetEnemyData;
        tetConnectData = tetActivity.tetConnectData;
        tetMy = tetActivity.tetMy;
    }

    /**
     * Commands are allowed only while the end timer is below 5. Once a win, loss or draw sets it
     * to END_BATTLE_SEC - 3 = 5, command creation stops.
     */
    public boolean isCmdCreate()
    {
        return endBattleSec < 5 && !endBattleFlag;
    }

    /**
     * The damage, heal and debuff setters act only on units this device controls: its own unit
     * and, on the host, the CPU units.
     */
    protected boolean isControlUnit( TETDataUnit unit )
    {
        return unit.isMy || ( tetActivity.isHost() && unit.isCpu );
    }

    void startLoop()
    {   // FPS間隔で upDate を実行
        // Creates a new executor on each call, so startLoop is paired with one endLoop.
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate( mainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS );
    }
    void endLoop()
    {
        try
        {
            // shutdownNow interrupts a running upDate, and awaitTermination blocks until the loop
            // thread has exited. Any exception is only printed.
            executor.shutdownNow();
            executor.awaitTermination( Long.MAX_VALUE, TimeUnit.MILLISECONDS );
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    private Runnable mainLoop = new Runnable() {
        @Override
        public void run() {
            upDate();    // 更新処理
        }
    };
    public void upDate()
    {
        // Sends this frame's data first, so peers get state even when no frames have passed
        // locally.
        if( !tetActivity.isCpuOnly ) upDateUDP();

        // A client's counter can jump when host data arrives. For example, moving from 100 to 103
        // gives diff 3, and timers advance by three frames at once.
        if( upDateCount > upDateCountSave )
        {   // 前回の updateからの経過時間
            long diff = upDateCount - upDateCountSave;

            upDateCountSave = upDateCount;

            upDateDiff( diff );

            if( readySec > 0 )
            {
                upDateReadyCount( diff );
            }
            else
            {
                // Gauge values before the update, so checkGaugeMax reacts only to a crossing that
                // happens in this frame.
                float beforeActVal = tetMy.actVal;
                float beforeSklVal = tetMy.sklVal;

                // hostはCPUと自分、clientは自分のみ更新
                if( tetActivity.isHost() )
                {
                    for( TETDataUnit unit : tetUnitData )
                    {
                        if( unit.isCpu || unit.isMy ) upDateUnit( unit, diff );
                    }
                }
                else
                {   // client
                    upDateUnit( tetMy, diff );
                }
                checkGaugeMax( beforeActVal, beforeSklVal );
            }
            // Frames add up until they pass 24, so revival is checked about once a second. The
            // reset drops any leftover frames.
            if( ( reviveCheckCount += diff ) > FPS )
            {
                reviveCheckCount = 0;
                checkRevive();
            }
        }

        if( tetActivity.isHost() )
        {
            // While a connected human still has sendBattleActionFlag == 1, the method returns
            // before upDateCount is incremented. The next call then sees no elapsed frames, and
            // end checks are skipped.
            if( upDatePauseFlag )
            {
                for( TETDataUnit unit : tetConnectData )
                {
                    if( !unit.isCpu && !unit.isDisconnect && unit.sendBattleActionFlag == 1 )
                    {   // 入力待ちのユーザがいる間は停止
                        if( upDateCountNoPause ) ++upDateCount;
                        return;
                    }
                }
                upDatePauseFlag = false;
            }
            ++upDateCount;

            // The shared command list is processed only by the host and only after the ready
            // countdown.
            if( readySec <= 0 ) upDateCmdListHost();
        }

        // Runs on host and client alike. On a client it reacts to the endBattleSec received from
        // the host.
        checkEndBattle();
        if( timeUpFlag ) timeUpCheck();
    }
    protected abstract void upDateDiff( long diff );
    protected void upDateUnit( TETDataUnit unit, long diff )
    {
        unit.upDateAct( diff );
        unit.upDateSkl( diff );
        upDateBuffDeBuff( unit, diff );
    }
    private void checkGaugeMax( float beforeActVal, float beforeSklVal )
    {
        // The sounds fire only when a gauge goes from below 1000 to 1000 or more, so a gauge that
        // stays full does not replay them.
        boolean flag = false;
        if( beforeActVal < 1000.0f && tetMy.actVal >= 1000.0f )
        {
            sound.playSE( 6, 0.1f );
            flag = true;
        }
        if( beforeSklVal < 1000.0f && tetMy.sklVal >= 1000.0f )
        {
            sound.playSE( 7, 0.1f );
            flag = true;
        }
        if( flag ) myGaugeMax();
    }
    protected abstract void myGaugeMax();
    private void upDateBuffDeBuff( TETDataUnit unit, long diff )
    {
        // Poison ticks once its counter passes 96 frames (4 s) and is cleared after 5 ticks. Each
        // tick is credited to stPoisonUser.
        if( unit.stPoison != 0 )
        {
            unit.stPoisonCount += diff;
            if( unit.stPoisonCount > 4 * FPS )
            {
                unit.stPoisonCount = 0;
                setDmgPoison( unit.stPoisonUser, unit );
                ++unit.stPoisonDmgCount;
                if( unit.stPoisonDmgCount >= 5 ) unit.stPoison = 0;
            }
        }
        // Only darkness level 1 expires, after 480 frames (20 s). Level 2 is not cleared here.
        if( unit.stDark == 1 )
        {
            unit.stDarkCount += diff;
            if( unit.stDarkCount > 20 * FPS )
            {
                unit.stDarkCount = 0;
                unit.stDark = 0;
            }
        }
        if( !unit.isMonster )
        {   // monsterのfreezeは時間で解除しない
            // Freeze on a non-monster lasts 240 frames (10 s); water lasts 480 frames.
            if( unit.stFreeze != 0 )
            {
                unit.stFreezeCount += diff;
                if( unit.stFreezeCount > 10 * FPS )
                {
                    unit.stFreezeCount = 0;
                    unit.stFreeze = 0;
                }
            }
        }
        if( unit.stWater != 0 )
        {
            unit.stWaterCount += diff;
            if( unit.stWaterCount > 20 * FPS )
            {
                unit.stWaterCount = 0;
                unit.stWater = 0;
            }
        }
    }
    public abstract void setCmd( int type, TETDataUnit unit, int targetIndex );
    protected abstract void upDateCmdListHost();

    protected abstract void receiveCmdData( TETDataUnit tetUnit, String data );
    protected abstract void changeHost();
    private void upDateReadyCount( long diff )
    {
        readySecCount += diff;
        // The remainder carries over. With readySec 4, every 24 frames shows 3, 2, 1 and then 0,
        // and endReadyCount runs at 0.
        if( readySecCount >= FPS )
        {
            readySecCount -= FPS;
            tetActivity.viewStage.startCountShow( --readySec );

            if( readySec <= 0 ) endReadyCount();
        }
    }
    protected abstract void endReadyCount();
    private void checkRevive()
    {
        // The host revives its own unit and the CPU units; a client revives only its own unit.
        if( tetActivity.isHost() )
        {
            for( TETDataUnit unit : tetUnitData )
            {
                if( unit.isMy || unit.isCpu )
                {
                    if( unit.isDeath() && unit.stRevive != 0 )
                    {
                        setRevive( unit );
                    }
                }
            }
        }
        else if( tetMy.isDeath() && tetMy.stRevive != 0 )
        {
            setRevive( tetMy );
        }
    }


    protected void setHp( TETDataUnit tetUnit, int hp )
    {
        // Death state is read before the write, so upDateHpEnd can tell whether this change killed
        // or revived the unit.
        boolean deathFlag = tetUnit.isDeath();

        tetUnit.hp = hp;
        upDateHpEnd( tetUnit, deathFlag );
    }
    protected abstract void upDateHpEnd( TETDataUnit tetUnit, boolean deathFlag );
    void setDeath( TETDataUnit unitTarget )
    {
        // Goes through setDmgSystem, so the UDP label counters and MVP labels also update;
        // setDmgLabel shows nothing for this code.
        setDmgSystem( unitTarget, unitTarget, DMG_DEATH );
    }
    private void setRevive( TETDataUnit unit )
    {
        switch( unit.stRevive )
        {
            case 1:
                // nextInt(3) returns 0 to 2, so 1 and 2 succeed, giving 2 chances in 3 to regain
                // 30% of maxHp.
                Random rnd = new Random();
                if( rnd.nextInt( 3 ) != 0 ) // 2/3で成功
                {
                    setDmgSystem( unit, unit, DMG_REV1_SUCCESS );
                }
                else // 不発
                {
                    setDmgSystem( unit, unit, DMG_REV1_FAILURE );
                }
                break;
            case 2: // 全回復で復活
                setDmgSystem( unit, unit, DMG_REV2_SUCCESS );
                break;
        }
        // Cleared whatever the outcome, so each revive status gives exactly one attempt, even a
        // failed one.
        unit.stRevive = 0;
    }

    public void setDeBuffReset( TETDataUnit tetUnit )
    {
        if( isControlUnit( tetUnit ) )
        {
            tetUnit.stPoison = 0;
            tetUnit.stDark = 0;
            tetUnit.stWater = 0;
            tetUnit.stFreeze = 0;
        }
    }
    public void setDmgHpRate( TETDataUnit tetMy, TETDataUnit tetUnit, float rate )
    {
        // Damage is a fraction of maxHp, negated into a delta. A dodge turns it into a miss. Units
        // flagged isDeathTurnEnd are skipped.
        if( isControlUnit( tetUnit ) && !tetUnit.isDeathTurnEnd ) // turnend death
        {
            if( tetUnit.isDodge() )
            {
                setDmgSystem( tetMy, tetUnit, DMG_MISS );
            }
            else
            {
                setDmgSystem( tetMy, tetUnit, -getHpRate( tetUnit, rate ) );
            }
        }
    }
    public void setHealHpRate( TETDataUnit tetMy, TETDataUnit tetUnit, float rate )
    {
        if( isControlUnit( tetUnit ) && !tetUnit.isDeathTurnEnd ) // turnend death
        {
            setDmgSystem( tetMy, tetUnit, getHpRate( tetUnit, rate ) );
        }
    }
    public void setDmg( TETDataUnit tetMy, TETDataUnit tetUnit, float rate )
    {
        if( isControlUnit( tetUnit ) && !tetUnit.isDeathTurnEnd ) // turnend death
        {
            // getDamage returns a positive amount or the MISS or INVALID code. Codes pass through
            // unchanged, and amounts are negated into damage.
            int dmg = getDamage( tetMy, tetUnit, rate );
            if( dmg == DMG_MISS || dmg == DMG_INVALID )
            {   // missと無効はそのまま渡す
                setDmgSystem( tetMy, tetUnit, dmg );
            }
            else
            {
                setDmgSystem( tetMy, tetUnit, -dmg );
            }
        }
    }
    private void setDmgPoison( TETDataUnit tetMy, TETDataUnit tetUnit )
    {
        if( !tetUnit.isDeathTurnEnd ) // turnend death
        {
            // Called only from upDateBuffDeBuff. The amount is worked out later from maxHp through
            // the code.
            if( tetUnit.stPoison == 1 ) setDmgSystem( tetMy, tetUnit, DMG_POISON1 );
            else if( tetUnit.stPoison == 2 ) setDmgSystem( tetMy, tetUnit, DMG_POISON2 );
        }
    }

    private void setDmgSystem( TETDataUnit tetMy, TETDataUnit tetUnit, int dmg )
    {
        // Death state before the change, for upDateHpEnd.
        boolean isDeathBefore = tetUnit.isDeath();
        switch( dmg )
        {
            // A delta of 0 equals DMG_NONE, so it changes nothing.
            case DMG_NONE:
            case DMG_MISS:
                break;
            case DMG_DEATH:
                // Sets HP directly, without clamping.
                tetUnit.hp = 0;
                break;

            case DMG_POISON1:
                setHpCheck( tetUnit, tetUnit.hp - getHpRate( tetUnit, DMG_RATE_POISON1 ) );
                break;
            case DMG_POISON2:
                setHpCheck( tetUnit, tetUnit.hp - getHpRate( tetUnit, DMG_RATE_POISON2 ) );
                break;
            case DMG_REV1_SUCCESS: // 30%
                setHpCheck( tetUnit, tetUnit.hp + getHpRate( tetUnit, DMG_RATE_REV1 ) );
                break;
            case DMG_REV1_FAILURE: // 不発
                break;
            case DMG_REV2_SUCCESS: // 100%
                setHpCheck( tetUnit, tetUnit.hp + getHpRate( tetUnit, DMG_RATE_REV2 ) );
                break;
            case DMG_INVALID:
                break;

            // Negative deltas are damage and positive deltas are heals. Only this path can arm
            // sklValPlusTemp, so poison ticks never do.
            default: // ダメージ(負) / 回復(正)
                setHpCheck( tetUnit, tetUnit.hp + dmg );
                checkSklValPlusDmg( tetUnit, dmg );
                break;
        }
        upDateHpEnd( tetUnit, isDeathBefore );
        setDmgLabel( tetMy, tetUnit, dmg );
        setUdpDmgLabel( tetMy, tetUnit, dmg );
    }

    private void checkSklValPlusDmg( TETDataUnit tetUnit, int dmg )
    {
        // Arms sklValPlusTemp only on damage and only when nothing is pending, so back-to-back
        // hits do not stack.
        if( tetUnit.sklValPlusDmg > 0 && tetUnit.sklValPlusTemp == 0 && dmg < 0 ) // 連続で受けない
        {
            tetUnit.sklValPlusTemp = tetUnit.sklValPlusDmg;
        }
    }

    private void setHpCheck( TETDataUnit tetUnit, int hp )
    {
        // Clamps HP to 0 to maxHp. For example, with maxHp 500, 480 + 150 gives 500.
        if( hp <= 0 ) hp = 0;
        else if( hp > tetUnit.maxHp ) hp = tetUnit.maxHp;
        tetUnit.hp = hp;
    }

    protected void setDmgLabel( TETDataUnit tetMy, TETDataUnit tetUnit, int dmg )
    {
        switch( dmg )
        {
            case DMG_MISS:
                tetUnit.setLabelMiss();
                break;
            case DMG_DEATH:
                break;
            case DMG_NONE:
                break;

            case DMG_POISON1:
            case DMG_POISON2:
                sound.playSE( 17 );
                tetUnit.setMotionDmg();
                // Replaces the code with the real tick amount for the label and MVP credit. The
                // poisoner then becomes the only entry in lastAttackUnit.
                dmg = getHpRate( tetUnit, ( dmg == DMG_POISON1 ? DMG_RATE_POISON1 : DMG_RATE_POISON2 ) );
                tetUnit.setLabelPoison( dmg );
                tetMy.mvpDmg += dmg;
                lastAttackSet( tetMy );
                // A unit killed by poison is flagged, so the damage and heal setters skip it.
                if( tetUnit.isDeath() ) tetUnit.isDeathTurnEnd = true;
                break;
            case DMG_REV1_SUCCESS:
                tetUnit.setLabelRevive( 1 );
                break;
            case DMG_REV1_FAILURE:
                sound.playSE( 17 );
                tetUnit.setLabelRevive( 0 );
                break;
            case DMG_REV2_SUCCESS:
                tetUnit.setLabelRevive( 1 );
                break;
            case DMG_INVALID:
                tetUnit.setLabelInvalid();
                break;

            default:
                // Zero never reaches here because it matches DMG_NONE, so this branch is a real
                // hit.
                if( dmg <= 0 )
                {   // dmghit
                    sound.playSE( 8 );
                    tetUnit.setMotionDmg();
                    tetUnit.setLabelDmg( -dmg );
                    tetUnit.barrierDecrement();
                    // Damage to oneself is shown but not counted as MVP damage or as a last
                    // attack.
                    if( tetMy.idx != tetUnit.idx )
                    {   // 自分以外への攻撃のみ加算
                        tetMy.mvpDmg += -dmg;
                        lastAttackAdd( tetMy );
                    }
                }
                else
                {
                    tetUnit.setLabelHeal( dmg );
                }
                break;
        }
        upDateMvpDmgLabel();
    }
    public void upDateMvpDmgLabel()
    {
        // Each player's share of all player damage. For example, 300 and 100 show 75 and 25. A
        // zero total is replaced by 1 to avoid dividing by zero, so everyone shows 0.
        float sum = 0;
        for( TETDataUnit unit : tetPlayerData ) sum += unit.mvpDmg;
        if( sum <= 0 ) sum = 1; // 0にしない
        for( TETDataUnit unit : tetPlayerData )
        {
            unit.mvpDmgLabelPercent( Math.round((float)unit.mvpDmg / sum * 100 ) );
        }
    }
    private int getHpRate( TETDataUnit tetUnit, float rate ) // 最低1
    {
        // Truncates, then raises to at least 1. For example, maxHp 10 × 0.05 = 0.5 gives 0, which
        // becomes 1. A result equal to a code, such as 148, becomes 149.
        int hp = (int)( tetUnit.maxHp * rate );
        if( hp < 1 ) hp = 1;
        return checkSpDamage( hp );
    }
    protected abstract int getDamage( TETDataUnit tetMy, TETDataUnit tetUnit, float skillRate );

    protected int calcDamage( TETDataUnit myUnit, TETDataUnit targetUnit, float powRate, float skillRate )
    {
        // Default bounds keep base damage between 1% and 32% of the target's maxHp.
        return calcDamage( myUnit, targetUnit, powRate, skillRate, 0.01f, 0.32f );
    }
    protected int calcDamage( TETDataUnit myUnit, TETDataUnit targetUnit, float powRate, float skillRate, float lower, float upper )
    {
        Random rnd = new Random();
        // Darkness 1 misses in 1 of 3. At level 2, nextInt(3) != 0 gives an enemy 2 misses in 3,
        // and nextInt(2) != 0 gives others 1 in 2.
        if( myUnit.stDark == 1 ) // 1/3でmiss
        {
            if( rnd.nextInt( 3 ) == 0 ) return DMG_MISS;
        }
        else if( myUnit.stDark == 2) // 敵は2/3、味方は1/2でmiss
        {
            if( rnd.nextInt( myUnit.isEnemy() ? 3 : 2 ) != 0 ) return DMG_MISS;
        }

        if( targetUnit.isDodge() ) return DMG_MISS;

        // A barrier caps the hit at 1; setDmgLabel then calls barrierDecrement.
        if( targetUnit.isBarrier() ) return 1;

        // Example: atk 50, agi 20, def 40, skillRate 1 gives 80. Against maxHp 1000 the bounds are
        // 10 to 320, so it stays 80.
        float dmg = (float)( myUnit.atk * 2 + myUnit.agi - targetUnit.def ) * skillRate; // 基本ダメージ
        float lowerConst = targetUnit.maxHp * lower;
        float upperConst = targetUnit.maxHp * upper;
        if( dmg < lowerConst ) dmg = lowerConst; // min
        else if( dmg > upperConst ) dmg = upperConst; // max
        if( targetUnit.shield > 0 )
        {
            // Each shield point absorbs one hit by cutting powRate by 0.3, so 80 × 0.7 = 56.
            --targetUnit.shield;
            powRate -= 0.3f;
        }
        dmg *= powRate;
        if( dmg < 1 ) dmg = 1;
        if( myUnit.stRat != 0 )
        {   // HPが減るほど威力上昇
            // For example, hp 200 of 1000 gives 0.8 × 2.5 = 2.0, which doubles damage. At hp 700
            // the product is 0.75, below 1, so damage is left unchanged.
            float rate = 1 - (float)myUnit.hp / myUnit.maxHp;
            rate *= ( myUnit.stRat == 2 ? 3.5f : 2.5f );
            if( !( rate < 1 ) ) dmg *= rate;
        }
        return checkSpDamage( (int)dmg );
    }

    public void lastAttackReset()
    {
        // Passing null skips the unit checks, so the list is cleared unless the battle is already
        // won.
        if( isSetLastAttack( null ) ) lastAttackUnit.clear();
    }
    protected void lastAttackAdd( TETDataUnit tetUnit )
    {
        if( isSetLastAttack( tetUnit ) ) lastAttackUnit.add( tetUnit );
    }
    private void lastAttackSet( TETDataUnit tetUnit )
    {
        lastAttackReset();
        lastAttackAdd( tetUnit );
    }
    ArrayList<TETDataUnit> lastAttackGet()
    {
        // Returns the live list, so later adds and clears show through.
        return lastAttackUnit;
    }
    protected boolean isSetLastAttack( TETDataUnit tetUnit )
    {
        // Codes 1 and 3 both mean no enemy can fight, but only code 1 (victory) freezes the list.
        if( checkWinLose() == 1 ) return false; // 勝利後は記録しない
        if( tetUnit != null )
        {   // 敵と登録済みのunitは除く
            if( tetUnit.isEnemy() ) return false;
            for( TETDataUnit unit : lastAttackUnit )
            {
                if( unit.idx == tetUnit.idx ) return false;
            }
        }
        return true;
    }

    private int checkWinLose()
    {
        boolean playerDownFlag = true;
        boolean enemyDownFlag = true;

        for( TETDataUnit unit : tetPlayerData )
        {
            if( isFightUnit( unit ) )
            {
                playerDownFlag = false;
                break;
            }
        }
        for( TETDataUnit unit : tetEnemyData )
        {
            if( isFightUnit( unit ) )
            {
                enemyDownFlag = false;
                break;
            }
        }

        // 0 means ongoing, 1 win, 2 loss, 3 draw.
        if( playerDownFlag && enemyDownFlag ) return 3; // 引き分け
        if( enemyDownFlag ) return 1; // 勝利
        if( playerDownFlag ) return 2; // 敗北
        return 0;
    }
    protected abstract boolean isFightUnit( TETDataUnit unit );

    private void checkEndBattle()
    {
        if( endBattleFlag ) return;

        if( tetActivity.isHost() ) upDateCheckEndBattle();

        // Both sides end here once the host's timer reaches 8, using their own view of the result.
        if( endBattleSec >= END_BATTLE_SEC )
        {
            endBattle( checkWinLose() );
        }
        else if( endBattleSecSave != endBattleSec )
        {
            endBattleSecSave = endBattleSec;
            // If both sides can fight again during the countdown, for example after a revival, the
            // host restarts the timer.
            if( checkWinLose() == 0 ) resetEndBattleSec();
            tetActivity.viewGamePad.viewContinue.upDate();
        }
    }
    private void upDateCheckEndBattle()
    {
        ++endBattleCheckCount;
        // Proceeds only on the 25th call, which is about once a second.
        if( endBattleCheckCount <= FPS ) return; // 1sec毎
        endBattleCheckCount = 0;

        if( endBattleSecUpDateFlag )
        {
            endBattleSec++;
        }
        else
        {
            // A win or draw jumps the timer to 5, so the battle ends after ticks 6, 7 and 8. A
            // loss waiting on a continue starts from 0 and takes 8 ticks instead.
            int defFlgEndBattleSec = END_BATTLE_SEC - 3;
            switch( checkWinLose() )
            {
                case 1:
                case 3:
                    endBattleSec = defFlgEndBattleSec;
                    endBattleSecUpDateFlag = true;
                    break;

                case 2:
                    endBattleSec = isContinueWait() ? 0 : defFlgEndBattleSec;
                    endBattleSecUpDateFlag = true;
                    break;
            }
        }
    }
    protected abstract boolean isContinueWait();

    protected void setupTimeUp( int sec )
    {
        // Deadline in absolute frames compared against upDateCount, so the ready countdown counts
        // toward it. For example, 90 s gives 2160 frames.
        timeUpCount = (int) ( sec * FPS );
        timeUpFlag = true;
    }
    private void timeUpCheck()
    {
        if( endBattleFlag ) return;

        tetActivity.viewGamePad.timeUpGaugeUpDate(
                (float)( timeUpCount - upDateCount ) / FPS,
                1.0f - (float)upDateCount / timeUpCount
        );
        if( timeUpCount > upDateCount ) return;


        // Each side scores the sum of its living units' HP fractions. For example, players 0.5 +
        // 0.25 = 0.75 against an enemy at 0.8 is a loss; equal scores are a draw.
        float playerHp = 0;
        float enemyHp = 0;
        for( TETDataUnit unit : tetPlayerData )
        {
            if( unit.isAlive() ) playerHp += (float)unit.hp / (float)unit.maxHp;
        }
        for( TETDataUnit unit : tetEnemyData )
        {
            if( unit.isAlive() ) enemyHp += (float)unit.hp / (float)unit.maxHp;
        }
        int result;
        if( playerHp == enemyHp ) result = 3;
        else if( playerHp > enemyHp ) result = 1;
        else result = 2;
        endBattle( result );
    }

    protected synchronized void endBattle( int result )
    {
        // Result 0 only resets the countdown. Any other result runs the ending once, guarded by
        // endBattleFlag, and it is synchronized with the loop thread.
        if( result == 0 )
        {
            resetEndBattleSec();
        }
        else if( !endBattleFlag )
        {
            endBattleFlag = true;

            tetActivity.viewGamePad.viewContinue.upDate();

            sound.bgmVolumeDown();
            // Sound 4 for a win and 5 for a loss or a draw.
            sound.playSE( result == 1 ? 4 : 5, 1.0f );

            tetActivity.sendResultShowDialog( result );

            tetActivity.viewStage.gameOverShow( result );
            tetActivity.viewGamePad.endBtnShowDelay( 3500 );

            if( !tetActivity.isCpuOnly ) tetActivity.viewChatBox.openBox();
        }
    }

    private void resetEndBattleSec()
    {
        // Only the host owns the timer; a client's value is overwritten by system data.
        if( !endBattleFlag && tetActivity.isHost() )
        {
            endBattleSecUpDateFlag = false;
            endBattleSec = 0;
        }
    }

    private void upDateUDP()
    {
        boolean isHost = tetActivity.isHost();

        sendUnitData( isHost );

        if( isHost )
        {   // hostは全userに送信
            sendSystemData();
        }
        else if( tetMy.isCmdSelect )
        {
            sendCmdData( tetMy ); // hostのみに送信
        }
        // The value is compared before the increment, so the check runs on every 26th call.
        if( disconnectCheckInterval++ > FPS ) // 1秒毎
        {
            disconnectCheckInterval = 0;

            for( TETDataUnit unit : tetConnectData )
            {
                if( tetActivity.isConnectUnit( unit ) )
                {
                    // Also compared before the increment, so a unit is disconnected on the check
                    // where its count is already 5 or more.
                    if( unit.disconnectCheckCount++ >= 5 )
                    {
                        tetActivity.setDisconnect( unit );
                    }
                }
            }

        }
    }
    private void sendUnitData( boolean isHost )
    {
        StringBuilder sendData = new StringBuilder();
        // Own unit first, then, on the host, each CPU unit, joined by TAG_DATA. The same string
        // goes to every connected unit.
        sendData.append( createUnitInfo( tetMy ) );
        if( isHost )
        {
            for( TETDataUnit unit : tetUnitData )
            {
                if( unit.isCpu )
                {
                    sendData.append( TAG_DATA ).append( createUnitInfo( unit ) );
                }
            }
        }
        String sendStr = sendData.toString();
        for( TETDataUnit unit : tetConnectData )
        {
            if( tetActivity.isConnectUnit( unit ) ) udp.sendUnitData( unit, sendStr );
        }
    }
    protected abstract String createUnitInfo( TETDataUnit tetUnit );
    void receiveUnitData( String receiveString )
    {
        // Each record starts with a unit index before its first comma. Records with a non-numeric
        // or out-of-range index are skipped.
        String[] dataArray = receiveString.split( TAG_DATA );

        for( String data : dataArray )
        {
            String[] unitData = data.split( "," );
            int unitIdx;
            try
            {
                unitIdx = Integer.parseInt( unitData[ 0 ] );
            } catch( NumberFormatException e ) {
                continue;
            }
            if( unitIdx < 0 || unitIdx >= tetUnitData.length ) continue;
            setUnitInfo( tetUnitData[ unitIdx ], unitData );
        }
    }
    protected abstract void setUnitInfo( TETDataUnit unit, String[] stringArray );

    private void sendSystemData()
    {
        StringBuilder sendData = new StringBuilder();
        // Four fields, each followed by TAG_DATA: frame count, end timer, list index and list
        // data. The list data uses commas, so the split keeps it whole.
        sendData.append( upDateCount ).append( TAG_DATA );
        sendData.append( endBattleSec ).append( TAG_DATA );

        sendData.append( sendDoCmdListIdx ).append( TAG_DATA );
        sendData.append( sendDoCmdListData ).append( TAG_DATA );

        String sendStr = sendData.toString();
        for( TETDataUnit unit : tetConnectData )
        {
            if( tetActivity.isConnectUnit( unit ) ) udp.sendSystemData( unit, sendStr );
        }
    }
    void receiveSystemData( String receiveString )
    {
        String[] dataArray = receiveString.split( TAG_DATA );

        // A client takes the host's frame count and timer as they are; upDate derives its elapsed
        // frames from the jump.
        upDateCount = Long.parseLong( dataArray[ 0 ] );
        endBattleSec = Integer.parseInt( dataArray[ 1 ] );

        int receiveIdx =  Integer.parseInt( dataArray[ 2 ] ); // idx変化時のみ
        if( sendDoCmdListIdx != receiveIdx )
        {
            sendDoCmdListIdx = receiveIdx;
            String listData = dataArray[ 3 ];
            // "0" is only the initial value, since setUdpCmdList always writes a size followed by
            // a comma.
            if( !"0".equals( listData ) ) setDoCmdListData( listData );
        }
    }
    protected abstract void setDoCmdListData( String listData );

    private void sendCmdData( TETDataUnit tetMy )
    {
        StringBuilder stringBuilder = new StringBuilder();
        // Sends index, kind and target, each followed by a comma, to the host only.
        stringBuilder.append( tetMy.sendCmdIdx ).append( "," );
        stringBuilder.append( tetMy.sendCmdKind ).append( "," );
        stringBuilder.append( tetMy.sendCmdTargetIdx ).append( "," );
        TETDataUnit host = tetActivity.getHost();
        udp.sendCmdData( host, stringBuilder.toString() );
    }

    private int checkSpDamage( int dmg ) // 特殊値と重ならないよう+1
    {
        // The only nonzero values that could be confused with codes are these exact codes, so
        // adding 1 keeps real amounts apart.
        if( dmg == DMG_MISS || dmg == DMG_DEATH
                || dmg == DMG_POISON1 || dmg == DMG_POISON2
                || dmg == DMG_REV1_SUCCESS || dmg == DMG_REV1_FAILURE || dmg == DMG_REV2_SUCCESS
                || dmg == DMG_INVALID )
        {
            ++dmg;
        }
        return dmg;
    }

    private void setUdpDmgLabel( TETDataUnit tetMy, TETDataUnit tetTarget, int dmg )
    {
        // One slot per attacker idx on the target. The counter increments on every event, so a
        // repeated identical value still shows as new.
        tetTarget.sendDmgLabelNum[tetMy.idx] = dmg;
        tetTarget.sendDmgLabelIdx[tetMy.idx]++;
    }
    public void setUdpTalk( TETDataUnit tetMy, int mode, int msgNum )
    {
        tetMy.sendTalkCategory = mode;
        tetMy.sendTalkMsgNum = msgNum;
        // The index increments, so the same message sent twice still counts as two events.
        tetMy.sendTalkIdx++;
    }
    public void setUdpCmd( TETDataUnit tetMy, int kindNum, int targetIndex )
    {
        tetMy.sendCmdKind = kindNum;
        tetMy.sendCmdTargetIdx = targetIndex;
        tetMy.sendCmdIdx++;
    }
    public void setUdpCmdList( ArrayList<TETDataCmd> cmdList )
    {
        StringBuilder stringBuilder = new StringBuilder();
        // The format is the count followed by kind, user and target for each command, each
        // followed by a comma. Two commands give "2,k1,u1,t1,k2,u2,t2,", and an empty list gives
        // "0,".
        stringBuilder.append( cmdList.size() ).append( "," );
        for( TETDataCmd data : cmdList )
        {
            stringBuilder.append( data.kind ).append( "," );
            stringBuilder.append( data.userIdx ).append( "," );
            stringBuilder.append( data.targetIdx ).append( "," );
        }
        sendDoCmdListData = stringBuilder.toString();
        // Bumping the index makes clients apply the new list exactly once.
        ++sendDoCmdListIdx;
    }
}
