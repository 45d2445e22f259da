/*
 * Runs a pet-challenge and item-trade screen. handleInput turns touches into key codes through hot
 * rects, then dispatches each key by the screen state and the batch popup. render draws whatever
 * that state leaves behind. Buying, selling back and the quantity popup read rows from items,
 * price them through priceOf, and change the player's money and bag. Picking a challenge record
 * copies the monster's stats from the record and the pet's stats from the companion; runBattle
 * then plays the whole fight at once and stores each step through logEvent as a text and HP pair
 * in scene.damageFloats, which state 6 replays line by line before a later input or a cancel
 * settles the result through grantReward.
 */
package com.game;

import android.util.Log;

import java.util.Vector;

import lib.midp.compat.ui.Canvas2;

/**
 * Pet-challenge and trading screen. handleInput drives the state machine and render draws it.
 * States 0/1 are the entry menus, 2 buy, 3 sell-back, 4 a list reached from state 1, 5 the
 * challenge list, and 6 the battle-log replay.
 */
public final class PetBattle extends BaseScreen {

    /** 怪物当前 HP */
    int monsterHp;
    /** 怪物最大 HP */
    int monsterMaxHp;
    /**
     * Attack stat. A plain hit deals monsterAttack minus petDefence, and bash deals twice
     * monsterAttack minus petDefence. Either result is raised to 20 when lower, before any
     * critical doubling.
     */
    int monsterAttack;
    /**
     * Subtracted from the pet's attack before any skill multiplier. Pet damage is clamped at 0, so
     * a defence above the pet's attack makes every pet action deal nothing.
     */
    int monsterDefence;
    /**
     * Compared with petSpeed each round: the faster side acts first, and acts twice when its speed
     * is more than double the other's. Haste doubles this value in place, and the next challenge
     * reloads it from the record.
     */
    int monsterSpeed;
    /**
     * Percent-style miss chance for the pet's plain attack only; the pet's skills never check it.
     * Evasion adds 10 to it in place.
     */
    int monsterDodge;
    /**
     * Chance out of 100 that a monster hit, plain or bash, has its damage doubled.
     */
    int monsterCrit;
    /** 怪物技能位：bit0 重击，bit1 加速，bit2 治疗，bit3 闪避 */
    int monsterSkills;
    /** 宠物当前 HP */
    int petHp;
    /** 宠物最大 HP */
    int petMaxHp;
    /**
     * Set from the companion stats when a challenge starts: stats[10] plus twice stats[7]. Base
     * stats of 20 and 15 give 50.
     */
    int petAttack;
    /**
     * Companion stats[12] + stats[8] + stats[9]. It is subtracted from monster attack, but monster
     * damage never drops below the floor of 20.
     */
    int petDefence;
    /**
     * The same companion stats[8] that also adds to defence, dodge and crit. Ties with
     * monsterSpeed go to the pet.
     */
    int petSpeed;
    /**
     * Miss chance for the monster's plain attack only; bash, haste, healing and evasion ignore it.
     */
    int petDodge;
    /**
     * Chance out of 100 that a pet action, plain or skill, has its damage doubled after the skill
     * multiplier.
     */
    int petCrit;
    /** 宠物技能位：bit0..bit5 */
    int petSkills;
    /** 怪物已加速（只能加速一次） */
    boolean monsterHasted;
    /** 怪物已加闪避（只能加一次） */
    boolean monsterEvading;

    /** 批量购买/回购时可选数量的上限 */
    byte maxQuantity;

    /** 文字滚动偏移：当前已滚动的像素位移 */
    short scrollOffset = 0;

    /** 文字滚动帧计数：控制滚动停留时间与速度 */
    short scrollTick = 0;

    /** 当前滚动区域内可见的文本行数，由面板尺寸动态计算 */
    int lineCount = 0;

    /** 自动折行后的文本行数组，供滚动绘制使用 */
    String[] wrappedLines = {""};

    String[] spareLines = {""};

    /** 战斗日志已全部显示时置位，下一次输入时进行结算 */
    boolean resultPending = false;

    /*
     * 宠物挑战记录：每条记录以 '|' 分隔字段。
     * 字段 0 为名称，字段 1 为挑战费用，字段 2..8 为怪物属性与技能位，字段 9、10 为奖励类型与奖励参数。
     * challengeNames：每条记录的名称；
     * challengeFees：每条记录的挑战费用。
     */
    String[] rawRecords;
    /**
     * Parallel to rawRecords: index i in all three arrays is the same record. selectedIndex
     * indexes them while the state is 5 or 6.
     */
    String[] challengeNames;
    short[] challengeFees;

    /** The screen state (0..6 above), the batch popup (0 none, 1 buy, 2 sell back) and its count less one. */
    byte state, buyMode, quantity;

    /** One line of the battle log with the pet's and the monster's HP after it; state 6 replays the lines. */
    private void logEvent(String line, int petHp, int monsterHp) {
        // Entries always go in as pairs: element 2k holds line k's text and element 2k+1 an int[3]
        // whose slot 0 starts at 0 and serves as the replay counter, with slots 1 and 2 holding
        // the HP snapshot. render reads slot 0 of element 1 to decide how far the replay has run,
        // and the HP slots to size the bars.
        scene.damageFloats.addElement(line);
        scene.damageFloats.addElement(new int[] { 0, petHp, monsterHp });
    }

    /** The price of an item row: column 16 of the equipment table, 15 of the consumables' (the items of tables 3 and 8 have none). */
    private int priceOf(short[] row) {
        // row[1] picks the table and row[0] the record. Callers divide the result, by
        // slotBuffer[0] + 1 to buy and by 10 to sell back, so a type above 1 is priced 0 both
        // ways.
        return row[1] > 1 ? 0
                : GameScreen.readVectorValue(row[1] == 0 ? gameScreen.equipmentData : gameScreen.itemData, row[0], row[1] == 0 ? 16 : 15, null);
    }

    /**
     * Builds the grid of 8 cells per row, 2 rows and 40 px cells. The screen state comes from
     * scene.lastDirectionX. Challenge records are parsed only when that state is 5, so rawRecords,
     * challengeNames and challengeFees stay null otherwise.
     */
    public PetBattle(BattleScene2 mainScene) {
        // The base constructor runs first. gameScreen is then copied from the scene, because the
        // lines below read texts[13] through it.
        super(mainScene);
        gameScreen = mainScene.gameScreen;

        // 列表网格：每格 40px，最多显示 2 行，每行 8 格
        gridLayout[2] = 40;
        gridLayout[1] = 2;
        gridLayout[0] = 8;

        // 状态 5 为宠物挑战列表，需解析挑战记录
        if ((state = scene.lastDirectionX) == 5) {
            // texts[13] 按行分隔，每行为一条 '|' 分隔的记录
            rawRecords = GameScreen.splitString(gameScreen.texts[13], '\n');
            // One record per line of texts[13]. An empty string still yields one record.
            challengeNames = new String[rawRecords.length];
            challengeFees = new short[rawRecords.length];
            for (int i = 0; i < rawRecords.length; i++) {
                // Each record is split twice, once for the name and once for the fee. Field 1 must
                // hold an integer: otherwise parseInt throws NumberFormatException and the screen
                // is never built.
                challengeNames[i] = GameScreen.splitString(rawRecords[i], '|')[0];
                challengeFees[i] = (short) Integer.parseInt(GameScreen.splitString(rawRecords[i], '|')[1]);
            }
        }
    }

    /**
     * 按列表序号 index 返回物品的显示名称（取 '/' 前的部分）。
     *
     * <p>仅在 {@link #state} ∈ {2,3,4} 且 index 未越界时进行查询；
     * 根据 items[index][1] 选择对应的数据表。类型 0 的物品可带 "Excellent" 与 "+强化等级" 前缀。
     */
    private String itemName(int index) {
        // Returns "" when state is outside 2..4 or index is beyond items. An unmatched type also
        // leaves "".
        String[] out = {""};

        // 仅在对应列表已装载（state 2/3/4）且 index 未越界时才查详情
        if ((state == 2 || state == 3 || state == 4) && items != null && index < items.length) {
            // Each branch passes out as a one-slot holder for the table text and keeps only the
            // part before the first '/'. items[index][1] picks the table, and items[index][0] the
            // record within it.
            if (items[index][1] == 3) {
                GameScreen.readVectorValue(this.gameScreen.menuItemsI, items[index][0], 0, out);
                out[0] = GameScreen.splitString(out[0], '/')[0];
            } else if (items[index][1] == 2) {
                // Type-2 ids are offset by consumableCount before indexing menuItemsD. The description
                // lookup in render uses the same offset.
                GameScreen.readVectorValue(this.gameScreen.menuItemsD, items[index][0] - scene.player.consumableCount, 0, out);
                out[0] = GameScreen.splitString(out[0], '/')[0];
            } else if (items[index][1] == 1) {
                GameScreen.readVectorValue(this.gameScreen.itemData, items[index][0], 0, out);
                out[0] = GameScreen.splitString(out[0], '/')[0];
            } else if (items[index][1] == 0) {
                GameScreen.readVectorValue(this.gameScreen.equipmentData, items[index][0], 0, out);
                out[0] = GameScreen.splitString(out[0], '/')[0];
                // The prefixes stack in this order: an excellent item at enhance level 3 first
                // becomes "Excellent" + name, then "+3" is put in front, giving "+3Excellent" +
                // name.
                if (items[index][9] > 0) out[0] = "Excellent" + out[0];
                if (items[index][8] > 0) out[0] = "+" + items[index][8] + out[0];
            }
        }
        // A type other than 0..3 matches no branch and leaves "" here. The title in render is then
        // drawn empty.
        return out[0];
    }

    /**
     * Pet vs monster 回合制循环：速度快的先动，快者速度超过慢者 2 倍时连续行动两次。
     */
    private void runBattle() {
        // battleOutcome is checked after every single action, so a side at 0 HP never gets another
        // turn. The loop ends only when one HP reaches 0.
        while (battleOutcome() == 0) {
            if (petSpeed >= monsterSpeed) {
                petAttackTurn();
                // 胜负判定：petHp / monsterHp 归零即结束
                if (battleOutcome() > 0) break;
                // Petspeed 25 against monster 12: 25 > 24, so the pet acts twice before the
                // monster. At 24 it acts once. Haste can change this from the next round on.
                if (petSpeed > monsterSpeed * 2) {
                    petAttackTurn();
                    if (battleOutcome() > 0) break;
                }
                // The slower side acts once per round here, after the faster side's one or two
                // actions.
                monsterAttackTurn();
                if (battleOutcome() > 0) break;
            } else {
                monsterAttackTurn();
                if (battleOutcome() > 0) break;
                // Mirror of the pet branch. Once haste has doubled monsterSpeed, this branch can
                // start to apply in later rounds.
                if (monsterSpeed > petSpeed * 2) {
                    monsterAttackTurn();
                    if (battleOutcome() > 0) break;
                }
                petAttackTurn();
                if (battleOutcome() > 0) break;
            }
        }
    }

    /** Pet 单次行动：若开启了任意 petSkill，逐 bit 尝试 20% 触发，首个命中即释放；否则普通攻击。 */
    private void petAttackTurn() {
        // cast walks bits 0..5 of petSkills in order and gives each set bit a 20% roll. The first
        // success leaves cast at that bit plus 1; if no bit is set or every roll fails, cast is
        // reset to 0. Lower bits therefore win more often: with all six set, bit 0 fires on 20% of
        // turns, bit 1 on 16%, bit 2 on 12.8%, and a plain attack comes up 0.8^6, about 26.2%, of
        // the time.
        int cast = 0;
        while (true) {
            if (cast >= 6) {
                cast = 0;
                break;
            }
            if (((petSkills >> cast) & 1) == 1 && scene.randomBelow(100) < 20) {
                cast++;
                break;
            }
            cast++;
        }
        // 1..6 对应 petSkills 的 bit0..bit5；0 为普通攻击
        switch (cast)
        {
            // Only the plain attack checks monsterDodge; every skill below always lands. A roll
            // below 100 - monsterDodge hits, so raising the dodge shrinks the hit range.
            case 0: // 普通攻击（怪物闪避判定）
                if (scene.randomBelow(100) < 100-monsterDodge) {
                    // 伤害 = 宠物攻击 - 怪物防御；暴击再 ×2；扣怪物 HP
                    int damage = petAttack - monsterDefence;
                    String critText = "";
                    if (scene.randomBelow(100) < petCrit){
                        // The System.out lines are console tracing only. The text the player sees
                        // goes through logEvent.
                        System.out.println("宠物暴击");
                        damage = damage *2;
                        critText = "critical ";
                    }
                    if(damage<0){ damage=0;}
                    monsterHp -= damage;
                    // HP never goes below 0, so the logged snapshots and the HP bar widths in
                    // render stay at 0 or more.
                    if(monsterHp<0) {monsterHp=0;}
                    // Each hit logs two lines carrying the same HP snapshot, so the HP bars change
                    // on the first of the two lines.
                    logEvent("Pet attack", petHp, monsterHp);
                    logEvent("cause " +damage +" " + critText +"damage", petHp, monsterHp);
                    System.out.println("怪血="+ monsterHp);
                } else {
                    logEvent("Pet attack miss", petHp, monsterHp);
                    System.out.println("宠物没打中怪物");
                }
                break;

            case 1: { // 雷鸣（攻击 ×1.2）
                int damage = petAttack-monsterDefence;
                String critText = "";
                // The integer scaling truncates: a base of 7 gives 84 / 10 = 8. The multiplier
                // applies before the critical and the clamp, so a negative base stays negative and
                // ends as 0.
                damage = damage *12/10;
                System.out.println("宠物释放雷鸣");
                if (scene.randomBelow(100) < petCrit) {
                    System.out.println("宠物暴击");
                    damage = damage *2;
                    critText ="critical ";
                }
                if(damage<0){ damage=0;}
                monsterHp = monsterHp - damage;
                if(monsterHp<0) {monsterHp=0;}

                logEvent("Pet uses thunder", petHp, monsterHp);
                logEvent("cause " + damage + " " + critText +"damage", petHp, monsterHp);
                System.out.println("怪血="+ monsterHp);
                break;
            }

            case 2: { // 天罚（攻击 ×1.5）
                int damage = petAttack-monsterDefence;
                String critText = "";
                // A base of 7 gives 105 / 10 = 10. A critical doubles this scaled value, not the
                // base.
                damage = damage *15/10;
                System.out.println("宠物释放天罚");
                if (scene.randomBelow(100) < petCrit) {
                    System.out.println("宠物暴击");
                    damage = damage *2;
                    critText ="critical ";
                }
                if(damage<0){ damage=0;}
                monsterHp = monsterHp - damage;
                if(monsterHp<0) {monsterHp=0;}

                logEvent("Pet uses scourge", petHp, monsterHp);
                logEvent("cause " + damage + " " + critText+"damage", petHp, monsterHp);
                System.out.println("怪血="+ monsterHp);
                break;
            }

            case 3: { // 光爆（攻击 ×2.0）
                int damage = petAttack-monsterDefence;
                String critText = "";
                // ×20/10 is an exact doubling, so a critical light strike deals four times the
                // base: base 12 gives 24, then 48.
                damage = damage *20/10;
                System.out.println("宠物释放光爆");
                if (scene.randomBelow(100) < petCrit) {
                    System.out.println("宠物暴击");
                    damage = damage *2;
                    critText ="critical ";
                }
                if(damage<0){ damage=0;}
                monsterHp = monsterHp - damage;
                if(monsterHp<0) {monsterHp=0;}

                logEvent("Pet uses light strike", petHp, monsterHp);
                logEvent("cause " + damage + " " + critText +"damage", petHp, monsterHp);
                System.out.println("怪血="+ monsterHp);
                break;
            }
            // Bits 3..5 repeat the 1.2, 1.5 and 2.0 multipliers of bits 0..2; only the log text
            // differs.
            case 4: { // 冰刺（攻击 ×1.2）
                int damage = petAttack-monsterDefence;
                String critText = "";
                damage = damage *12/10;
                System.out.println("宠物释放冰刺");
                if (scene.randomBelow(100) < petCrit) {
                    System.out.println("宠物暴击");
                    damage = damage *2;
                    critText ="critical ";
                }
                if(damage<0){ damage=0;}
                monsterHp = monsterHp - damage;
                if(monsterHp<0) {monsterHp=0;}

                logEvent("Pet uses icy thorns", petHp, monsterHp);
                logEvent("cause " + damage + " " + critText +"damage", petHp, monsterHp);
                System.out.println("怪血="+ monsterHp);
                break;
            }

            case 5: { // 噬魂（攻击 ×1.5）
                int damage = petAttack-monsterDefence;
                String critText ="";
                // Same 1.5 scaling as scourge: a base of 11 gives 165 / 10 = 16.
                damage = damage *15/10;
                System.out.println("宠物释放噬魂");
                if (scene.randomBelow(100) < petCrit) {
                    System.out.println("宠物暴击");
                    damage = damage *2;
                    critText ="critical ";
                }
                if(damage<0){ damage=0;}
                monsterHp = monsterHp - damage;
                if(monsterHp<0) {monsterHp=0;}

                logEvent("Pet uses dementors", petHp, monsterHp);
                logEvent("cause " + damage + " " + critText +"damage", petHp, monsterHp);
                System.out.println("怪血="+ monsterHp);
                break;
            }
            case 6: { // 雷爆（攻击 ×2.0）
                int damage = petAttack - monsterDefence;
                String critText = "";
                // Same doubling as light strike; the critical roll and the clamp follow in the
                // same order.
                damage = damage *20/10;
                System.out.println("宠物释放雷爆");
                if (scene.randomBelow(100) < petCrit) {
                    System.out.println("宠物暴击");
                    damage = damage *2;
                    critText ="critical ";
                }
                if(damage<0){ damage=0;}
                monsterHp = monsterHp - damage;
                if(monsterHp<0) {monsterHp=0;}

                logEvent("Pet uses thunder strike", petHp, monsterHp);
                logEvent("cause " + damage + " " + critText +"damage", petHp, monsterHp);
                System.out.println("怪血="+ monsterHp);
                break;
            }
            default:
                break;
        }
    }

    /** 按 table 选择玩家对应的表并返回第 id 项的字段 2 */
    private byte ownedCount(int id, int table) {
        // Reads field 2 of row id, cast to byte. Table 3 selects equipTable, and any other value
        // itemCounts.
        byte count = 0;

        if(table==3)
        {
            // The loop matches j == id, so an id past the end of the table leaves count at 0
            // instead of throwing.
            for (int j = 0; j < scene.player.equipTable.length; j++) {
                if (j == id) {
                    count = (byte) scene.player.equipTable[j][2];
                }
            }
            return count;
        }
        // Every table value other than 3 lands here. The buy cap 99 - count and the sell-back
        // limit both rest on this value.
        for (int j = 0; j < scene.player.itemCounts.length; j++) {
            if (j == id) {
                count = (byte) scene.player.itemCounts[j][2];
            }
        }

        return count;

    }

    /** 怪物单次行动：逐 bit 尝试 20% 触发技能（加速、闪避各限一次）；否则普通攻击。 */
    private void monsterAttackTurn() {
        // 20 is the damage floor: it is replaced only when the computed value reaches 20. Attack
        // 50 against defence 40 gives 10, so 20 is dealt, or 40 on a critical. Attack 80 gives 40,
        // or 80 on a critical.
        int damage = 20;
        // cast tries bits 0..3 of monsterSkills. A set bit whose once-only flag is already set is
        // passed over without a roll, so after haste only bash, healing and evasion can still
        // fire.
        int cast = 0;
        while (true) {
            if (cast >= 4) {
                cast = 0;
                break;
            }
            // cast is the bit being tried: bit0 bash, bit1 haste, bit2 heal, bit3 evasion. Haste
            // and evasion are skipped once their flag is set, so each applies at most once per
            // battle.
            if (((monsterSkills >> cast) & 1) == 1 && (cast != 1 || !monsterHasted) && (cast != 3 || !monsterEvading)
                    && scene.randomBelow(100) < 20) {
                cast++;
                break;
            }
            cast++;
        }
        // cast 1..4 maps to bits 0..3: bash, haste, healing and evasion; 0 is a plain attack.
        switch (cast)
        {
            case 0: { // 普通攻击
                // Only the plain attack checks petDodge; bash always lands.
                if (scene.randomBelow(100) < 100-petDodge) {
                    // 伤害至少为 20
                    int raw = monsterAttack - petDefence;
                    if (raw >= 20) {
                        damage = raw;
                    }
                    // 判暴击
                    String critText = "";
                    if (scene.randomBelow(100) < monsterCrit){
                        damage = damage *2;     // 暴击 ×2
                        critText = "critical ";
                    }
                    petHp = petHp - damage;
                    if (petHp < 0) petHp = 0;
                    logEvent("Monster attack", petHp, monsterHp);
                    logEvent("cause " +damage +" " + critText + "damage", petHp, monsterHp);
                    System.out.println("宠血="+ petHp);
                    break;
                }
                logEvent("Monster attack miss", petHp, monsterHp);
                System.out.println("怪物没打中宠物");
                break;
            }
            case 1: {// 怪物双倍攻击
                // Bash doubles the attack before defence is subtracted: attack 30 and defence 40
                // give 20, exactly the floor.
                int raw = monsterAttack * 2 - petDefence;
                if (raw >= 20) {
                    damage = raw;
                }
                System.out.println("怪物双倍攻击");
                String critText = "";
                if (scene.randomBelow(100) < monsterCrit) {
                    damage = damage * 2;
                    critText = "critical ";
                    System.out.println("怪物暴击");
                }
                petHp = petHp - damage;
                // The clamp keeps the snapshot passed to logEvent at 0 or more, which the pet HP
                // bar width relies on.
                if (petHp < 0) { petHp = 0;}
                logEvent("Monster uses bash", petHp, monsterHp);
                logEvent("cause " +damage+ " " +critText+ "damage", petHp, monsterHp);
                System.out.println("宠血="+ petHp);
                break;
            }
            case 2://怪物加速（仅一次）
                // Doubling in place can flip the turn order from the next round: with monster 20
                // and pet 30, monster speed becomes 40, so the monster acts first, once, since 40
                // is not more than 60.
                monsterSpeed =monsterSpeed*2;
                monsterHasted =true;
                logEvent("Monster uses haste", petHp, monsterHp);
                logEvent("Speed surge", petHp, monsterHp);
                System.out.println("加速");
                break;
            case 3:// 怪物加血(10% maxHP，不溢出)
                // The heal is a truncated tenth of max HP (max 95 heals 9) and is capped at max.
                // No flag limits it, so it can recur every monster turn.
                monsterHp = monsterHp +monsterMaxHp/10;
                if(monsterHp>monsterMaxHp){ monsterHp =monsterMaxHp;}
                logEvent("Monster uses healing", petHp, monsterHp);
                logEvent("10% HP recovered", petHp, monsterHp);
                System.out.println("加血，怪血="+ monsterHp);
                break;
            case 4://怪物加闪避（仅一次）
                // The +10 only lowers the pet's plain-attack hit range, since skills skip the
                // dodge roll.
                monsterDodge = monsterDodge+10;
                monsterEvading =true;
                logEvent("Monster uses evasion", petHp, monsterHp);
                logEvent("Dodge increase", petHp, monsterHp);
                System.out.println("加闪避");
                break;
            default:
                break;
        }
    }

    /** 输出大于 0 即判定胜负 */
    private int battleOutcome() {
        // petHp is tested first, so if both sides were at 0, the result would count as the pet
        // losing.
        if (petHp <= 0) return 1;    // pet lose
        if (monsterHp <= 0) return 2; // monster lose
        return 0;
    }

    /** 挑战成功结算：计数并检查成就，按记录字段 9（奖励类型）与字段 10（奖励参数）发放奖励并提示 */
    private void grantReward() {
        // The win is counted and achievement 25 checked before any drop, even when the record's
        // drop type matches no case.
        scene.arenaWins++;
        scene.checkAchievement(25);

        // 击败最后一条挑战时额外检查成就
        if (selectedIndex == rawRecords.length - 1) {
            scene.checkAchievement(26);
        }
        Vector lines = new Vector();
        String[] dropNameBuffer = {""};
        // Fields 9 and 10 must parse as integers, like the fee and stat fields.
        int dropType = Integer.parseInt(GameScreen.splitString(rawRecords[selectedIndex],'|')[9]);
        int dropId = Integer.parseInt(GameScreen.splitString(rawRecords[selectedIndex],'|')[10]);
        // dropQty is used by drop types 2, 3 and 5. Type 1 always gives one item, and type 4
        // computes gold from dropId instead.
        int dropQty = scene.randomBelow(3)+1;
        switch (dropType) {
            case 1: {
                // Type 1 adds one item of kind 0 and reads its name from equipmentData.
                scene.player.addItemOrGold(dropId, 0, 1, false);
                GameScreen.readVectorValue(scene.gameScreen.equipmentData, dropId, 0, dropNameBuffer);
                dropNameBuffer[0] = GameScreen.splitString(dropNameBuffer[0],'/')[0];
                lines.addElement((new StringBuilder(String.valueOf(dropNameBuffer[0]))).append(" X1").toString());
                break;
            }
            case 2: {
                // 收集字段 4 的十位与 dropId 相同（dropId 个位为 0 时不限个位，否则个位也须相同）的条目，随机取 1 条
                Vector matches = new Vector();
                // Scans menuItemsD rows 0 through size()/2 - 2, comparing column 4 of each row.
                for (int i = 0; i <= this.gameScreen.menuItemsD.size()/2-2; i++) {
                    int property = GameScreen.readVectorValue(this.gameScreen.menuItemsD, i, 4, null);
                    // dropId 30 accepts any row whose column 4 is 30..39. dropId 34 accepts only
                    // column 4 equal to 34.
                    if ((property/10) == (dropId/10)) {
                        if (dropId%10 == 0) {
                            // Matching row numbers are stored as strings and parsed back when one
                            // is picked below.
                            matches.addElement((new StringBuilder(String.valueOf(i))).toString());
                        } else if ((property%10) == (dropId%10)) {
                            matches.addElement((new StringBuilder(String.valueOf(i))).toString());
                        }
                    }
                }
                // With no match, nothing is granted and no line is added, so the message becomes
                // the plain success text.
                if (matches.size() > 0) {
                    // randomBelow(matches.size()) indexes into the match list; the chosen row
                    // number is both the item id and the menuItemsD row read for its name.
                    byte pickedId = (byte) Integer.parseInt(matches.elementAt((byte) scene.randomBelow(matches.size())).toString());
                    scene.player.addItemOrGold(pickedId, 5, dropQty, false);
                    GameScreen.readVectorValue(scene.gameScreen.menuItemsD, pickedId, 0, dropNameBuffer);
                    dropNameBuffer[0] = GameScreen.splitString(dropNameBuffer[0],'/')[0];
                    lines.addElement((new StringBuilder(String.valueOf(dropNameBuffer[0]))).append(" X").append(dropQty).toString());
                }
                break;
            }
            case 3: {
                // Type 3 adds dropQty of kind 6 and reads the name from itemData.
                scene.player.addItemOrGold(dropId, 6, dropQty, false);
                GameScreen.readVectorValue(scene.gameScreen.itemData, dropId, 0, dropNameBuffer);	// 取名称
                dropNameBuffer[0] = GameScreen.splitString(dropNameBuffer[0],'/')[0];
                lines.addElement((new StringBuilder(String.valueOf(dropNameBuffer[0]))).append(" X").append(dropQty).toString());
                break;
            }
            case 4: { // 金钱
                // Gold varies by percent in -20..20. dropId 500 with percent = -13 gives -65 + 500 =
                // 435. The displayed amount uses the same formula.
                int percent = scene.randomBelow(41)-20;
                // Java division truncates toward zero: dropId 7 with percent -13 gives -91 / 100 =
                // 0, so exactly 7 gold is paid.
                scene.player.addItemOrGold(dropId*percent/100+dropId, 4, 0, false);	// 加金钱（±20% 浮动）
                lines.addElement((new StringBuilder("gold ")).append(percent*dropId/100+dropId).toString());
                break;
            }
            case 5: {
                // Type 5 adds dropQty of kind 7 and reads the name from menuItemsI.
                scene.player.addItemOrGold(dropId, 7, dropQty, false);
                GameScreen.readVectorValue(scene.gameScreen.menuItemsI, dropId, 0, dropNameBuffer);	// 取名称
                dropNameBuffer[0] = GameScreen.splitString(dropNameBuffer[0],'/')[0];
                lines.addElement((new StringBuilder(String.valueOf(dropNameBuffer[0]))).append(" X").append(dropQty).toString());
                break;
            }
            default:
                break;
        }
        // Up to three entries would be joined with commas; each case above adds at most one.
        if(lines.size()>0)
        {
            String s1 = lines.elementAt(0).toString();
            String s2 = "";
            String s3 = "";
            if (lines.size() > 1) {
                s2 = ","+lines.elementAt(1).toString();
            }
            if (lines.size() > 2) {
                s3 = ","+lines.elementAt(2).toString();
            }

            DialogHelper.getInstance(scene).showMessage("Challenge success, you get "+s1+s2+s3,null,2);
        }
        else
            DialogHelper.getInstance(scene).showMessage("Challenge success.",null,2);
    }

    /**
     * Runs once per input event. It first settles a finished replay, then turns a touch into a key
     * code through hot rects, then dispatches that key by state and popup. Keys -6, 12 and 23
     * confirm, -5 cancels, 7 is only consumed, and 9, 11, 13, 15 and 19..22 move a cursor or a
     * quantity.
     */
    @Override
    final void handleInput(int key, int touch) {
        // 战斗日志已全部显示时，本次输入进行结算
        if (state == 6 && resultPending) {
            // Settles the finished battle and sets state 5. The key of this frame is used up by
            // the settling (its result box waits for its own key), so it is not handled again as
            // a state-5 key: cancel would leave the screen, confirm start a new paid challenge.
            resultPending = false;
            // decide win/lose before leaving
            if (battleOutcome() == 1) {
                // runBattle stops only on a nonzero outcome, so when it is not 1 the monster fell
                // and the reward is granted.
                DialogHelper.getInstance(scene).showMessage("Challenge failed, please try hard.", null, 2);
            } else {
                grantReward();
            }
            // selectedIndex is left as it was, so the challenge list reopens on the record just
            // fought.
            state = 5;
            key = 0;
            touch = 0;
        }
        // Hot rects are rebuilt on each call, so rects from an earlier state or popup never answer
        // this touch.
        gameScreen.clearHotRects();
        if(touch!=0)
        {
            // The touch is packed with x in the upper 16 bits and y in the lower 16: 0x00640032
            // gives x 100 and y 50.
            int touchX = touch >> 16;
            int touchY = touch & 0xFFFF;
            gameScreen.resetTouch();

            // 左右两个操作按钮的触摸区域
            short left = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 0)[0];
            short[] rightPoint = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 1);

            // The first pass maps two 30 px soft-key squares, at panel points 0 and 1, to -6 and
            // -5. The code treats a key of 0 from findHotKey as no hit.
            gameScreen.setHotRect(0, left, rightPoint[1] - 30, 30, 30, -6);
            gameScreen.setHotRect(1, rightPoint[0] - 30, rightPoint[1] - 30, 30, 30, -5);

            key = gameScreen.findHotKey(touchX,touchY);

            if (state >= 2 && state <= 4) {
                // 默认情况光标在列表格中
                if (buyMode == 0) {
                    if (key == 0) {
                        // 翻页箭头与按钮区域
                        short[] point = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 3);
                        // These 40 px squares are centred on the up and down arrows that render
                        // draws at listEnd - 6 and listEnd[1] - 92 or - 48, and they map to 9 and
                        // 15.
                        gameScreen.setHotRect(0, point[0] - 6 - 20, point[1] - 92 - 20, 40, 40, 9);
                        gameScreen.setHotRect(1, point[0] - 6 - 20, point[1] - 48 - 20, 40, 40, 15);
                        // A fixed strip 78 px wide at x 349, y 123 maps to key 7, which is
                        // consumed without any action.
                        gameScreen.setHotRect(2, 173 * 2 + 3, 123, 13 * 6, 26, 7);
                        key = gameScreen.findHotKey(touchX, touchY);

                        // 获取道具列表起始坐标
                        point = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 2);
                        short listX = point[0];
                        short listY = point[1];
                        // 列表水平居中的偏移
                        int offsetX = (gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 3)[0] - listX - gridLayout[2] * (gridLayout[0] - 1) - 16) / 2;
                        // 行数向上取整
                        byte cols = gridLayout[0];
                        // Ceiling division: listSize 17 with 8 columns gives 2 + (1 + 7) / 8 = 3
                        // rows, capped below to 2.
                        int rows = listSize / cols + (listSize % cols + (cols - 1)) / cols;
                        if (rows > gridLayout[1]) rows = gridLayout[1];
                        // 获取展示区域内首个道具的序号
                        int pageStart = selectedIndex / (rows * cols) * (rows * cols);
                        // pageStart is the first index of the page containing selected. With 16 per page
                        // and selected 21, pageStart is 16, and a hit on cell 3 means entry 19.
                        int cell = GameScreen.findCellIndex(touchX, touchY, rows, cols, listX + offsetX, listY + 0, gridLayout[2], gridLayout[2]);
                        // 找到当前按下的商店项
                        if (cell != -1 && cell + pageStart < listSize) {
                            // 若对已选项进行确认，视为点击了“购买”按钮
                            if (cell + pageStart == selectedIndex)
                                key = 12;
                            else
                                scrollOffset = 0;
                            // Touching a different cell only moves the selection and restarts the
                            // description scroll. Touching the selected cell acts as confirm
                            // through key 12.
                            selectedIndex = (short) (cell + pageStart);
                        }
                    }
                } else if (buyMode == 1 || buyMode == 2) {
                    // bx and by match the popup that render draws. The 40 px rects sit on the two
                    // arrows drawn at bx + 66 and bx + 86 and map to 11 and 13, and the two 50 px
                    // corner rects map to confirm and cancel.
                    int bx = GameScreen.screenWidth / 2 - 80 + 25;
                    int by = GameScreen.screenHeight / 2 - 80 + 28;
                    gameScreen.setHotRect(0, bx + 66 - 30, by - 20, 40, 40, 11);
                    gameScreen.setHotRect(1, bx + 86 - 10, by - 20, 40, 40, 13);
                    gameScreen.setHotRect(2, GameScreen.screenWidth / 2 - 80 - 25, GameScreen.screenHeight / 2 + 80 - 26 - 25, 50, 50, -6);
                    gameScreen.setHotRect(3, GameScreen.screenWidth / 2 + 80 - 26 - 25, GameScreen.screenHeight / 2 + 80 - 26 - 25, 50, 50, -5);
                    key = gameScreen.findHotKey(touchX, touchY);
                }
            }
            else if (state >= 5 && state <= 6) {
                // default cursor here
                if(key==0){
                    // The arrows sit at screen centre ± 14 just above panel point 5, where render
                    // draws them in state 5. In state 6 keys 9 and 15 have no branch below and are
                    // only consumed.
                    short[] areaEnd = gameScreen.getSpritePoint(gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2,panelId,5);
                    gameScreen.setHotRect(0, (GameScreen.screenWidth>>1) - 14 - 20, areaEnd[1] + 4 - 22 - 20, 40, 40, 9);
                    gameScreen.setHotRect(1, (GameScreen.screenWidth>>1) + 14 - 20, areaEnd[1] + 4 - 22 - 20, 40, 40, 15);
                    key = gameScreen.findHotKey(touchX, touchY);
                }
            }
            else {
                // 状态为 0~1 时，可选条目数量不相等
                int count = state == 1 ? 2 : 3;
                // The menu box is 106 px wide and centred; render computes the same x from (18 +
                // 35) * 2. With screen height 320 and three entries, y = (320 - 90 - 12) / 2 =
                // 109.
                short x = (short) ((GameScreen.screenWidth - 106) / 2);
                short y = (short) ((GameScreen.screenHeight - 30 * count - 12) / 2);

                // The soft keys sit at screenHeight - y + 30 from the box top, the same place
                // render passes to drawSoftKeys, as 40 px squares.
                gameScreen.setHotRect(0, x + 5 - 20, (GameScreen.screenHeight - y + 30) - 26 - 20, 40, 40, -6);
                gameScreen.setHotRect(1, GameScreen.screenWidth - (x + 5) - 26 - 20, (GameScreen.screenHeight - y + 30) - 26 - 20, 40, 40, -5);
                key = gameScreen.findHotKey(touchX,touchY);

                // 查找被点中的条目
                int cell = GameScreen.findCellIndex(touchX,touchY, count, 1, GameScreen.screenWidth / 2 - 50, y + 8 - 3, 50 * 2, 27);

                // 找到了有效的条目序号
                if (cell != -1) {
                    // Entry rows are 27 px tall and start 5 px below the box top. Tapping the row
                    // that is already selected confirms it.
                    if (cell == selectedIndex) key = 12;
                    selectedIndex = (short)cell;
                }
            }
        }
        // Popups are checked before the state in the confirm and cancel branches, so an open popup
        // takes each key first.
        switch (key)
        {
            case -6:	// 确认按钮
            case 12:	// 点中已选中的条目
            case 23:
                // Logs the current state on every confirm, for debugging only.
                Log.i("nUIstatus:",""+this.state);
                switch (state) {	// 根据当前状态分别处理逻辑
                    case 0:
                        switch (selectedIndex) {
                            case 0:
                                state = 2;
                                selectedIndex = 0;
                                // The buy list comes from loadItems(1, 0), and its size is
                                // items.length.
                                loadItems(1, 0);
                                listSize = (short) items.length;
                                break;
                            case 1:
                                // 回购界面
                                state = 3;
                                selectedIndex = 0;
                                loadItems(2, 10);
                                // The sell-back list size comes from countCells rather than
                                // items.length; render draws a frame for each of those cells.
                                listSize = countCells();
                                break;
                            case 2:
                                // 离开
                                close();
                                return;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (selectedIndex) {
                            case 0:
                                state = 4;
                                selectedIndex = 0;
                                // State 4 is only browsed: confirm has no branch for it below, and
                                // cancel goes back to menu 1.
                                loadItems(3, 0);
                                listSize = (short) items.length;
                                break;
                            // 离开
                            case 1:
                                close();
                                return;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (buyMode == 0) {
                            // Confirm in the buy list either buys a single item at once or opens
                            // the quantity popup, depending on field 3 of the row.
                            int unitPrice;
                            // The buy price is priceOf divided by slotBuffer[0] + 1. render uses
                            // the same divisor for the displayed price, so the two must stay in
                            // sync.
                            unitPrice = priceOf(items[selectedIndex])/(this.gameScreen.slotBuffer[0]+1);
                            // 类型值小于 9 的物品直接单件购买
                            if (items[selectedIndex][3] < 9)
                            {
                                // 若拥有金额足够
                                if (scene.player.money >= unitPrice) {
                                    // Money is deducted only when addToBag reports success, so a
                                    // failed add costs nothing.
                                    if (addToBag(items[selectedIndex], 1)) {
                                        // With unitPrice 100 and money 250, money drops to 150.
                                        // With money 90 the purchase is skipped and hint 85 is
                                        // shown.
                                        scene.player.money -= unitPrice;
                                        DialogHelper.getInstance(scene).showMessage("bought "+itemName(selectedIndex),null,2);
                                    }
                                } else {
                                    DialogHelper.getInstance(scene).showMessage(scene.hintStrings[85],null,2);
                                }
                            } else {
                                // 其余物品进入批量购买，数量上限为 99 - ownedCount(...)
                                maxQuantity = (byte) (99 - ownedCount(items[selectedIndex][0],items[selectedIndex][1]));
                                // The popup cap is 99 less the owned count: owning 40 allows up to
                                // 59. At 99 owned the popup never opens.
                                if (maxQuantity == 0) {
                                    DialogHelper.getInstance(scene).showMessage((new StringBuilder(String.valueOf(scene.hintStrings[40]))).append(",unable to buy").toString(),null,2);
                                } else {
                                    buyMode = 1;
                                }
                                // The break leaves case 2 right after opening the popup, so
                                // nothing is bought on this key; the block below runs on the next
                                // confirm.
                                break;
                            }
                        }
                        if (buyMode == 1) {
                            // 批量购买确认
                            int unitPrice = priceOf(items[selectedIndex])/(this.gameScreen.slotBuffer[0]+1);
                            // The total is unitPrice × (quantity + 1): unit 100 with quantity 4
                            // costs 500.
                            if (scene.player.money >= unitPrice * (quantity + 1)) {
                                // If addToBag refuses, money, buyMode and quantity stay unchanged,
                                // and the popup remains open.
                                if (addToBag(items[selectedIndex],quantity+1)) {
                                    scene.player.money -= unitPrice*(quantity + 1);
                                    DialogHelper.getInstance(scene).showMessage("bought "+itemName(selectedIndex),null,2);
                                    buyMode = 0;
                                    quantity = 0;
                                }
                            } else {
                                // Not enough money closes the popup and resets the count.
                                DialogHelper.getInstance(scene).showMessage(scene.hintStrings[85],null,2);
                                buyMode = 0;
                                quantity = 0;
                            }
                        }
                        break;
                    case 3:
                        if (buyMode == 0) {
                            // This guard protects the row lookups when the list is empty or the
                            // selection is past its end.
                            if (items != null && selectedIndex < items.length) {
                                // 类型值小于 9 的物品直接单件回购
                                if (items[selectedIndex][3] < 9)
                                {
                                    // A single item sells back for a tenth of its price,
                                    // truncated: price 305 pays 30. Money is capped at 99999999.
                                    int price = priceOf(items[selectedIndex]);
                                    scene.player.money += price/10;
                                    if(scene.player.money>99999999)
                                    {
                                        scene.player.money =99999999;
                                    }

                                    // Achievements 2 and 3 are checked after the money changes,
                                    // before the item is removed.
                                    scene.checkAchievement(2);
                                    scene.checkAchievement(3);
                                    // 从玩家物品库删除道具，至此一次回购完成
                                    addToBag(items[selectedIndex][0], items[selectedIndex][3], -1,
                                            items[selectedIndex][1], items[selectedIndex][4], items[selectedIndex][5],items[selectedIndex][6], items[selectedIndex][7], items[selectedIndex][8], items[selectedIndex][9]);
                                    DialogHelper.getInstance(scene).showMessage((new StringBuilder(String.valueOf(scene.hintStrings[86]))).append(price/10).toString(),null,2);
                                    // The list is rebuilt after the removal so that the grid and
                                    // listSize show the bag as it now is.
                                    loadItems(2, 10);
                                    listSize = countCells();
                                    scrollOffset = 0;
                                    scrollTick = 0;
                                    break;
                                } else {
                                    // 进入批量回购菜单
                                    maxQuantity = ownedCount(items[selectedIndex][0],items[selectedIndex][1]);
                                    // For sell-back, maxQuantity is the count currently owned, read
                                    // from the same table that caps buying at 99 minus owned.
                                    buyMode = 2;
                                }
                            }
                            // As with buying, opening the popup uses up this key; the sale runs on
                            // the next confirm with buyMode 2.
                            break;
                        }
                        if (buyMode == 2) {
                            // 执行回购操作，从玩家物品库删除道具
                            int price = priceOf(items[selectedIndex]);
                            // The per-item tenth is truncated before multiplying: price 305 with
                            // quantity 2 pays 30 × 3 = 90, not 91.
                            scene.player.money += (price/10)*(quantity+1);
                            if(scene.player.money>99999999)
                            {
                                scene.player.money =99999999;
                            }

                            scene.checkAchievement(2);
                            scene.checkAchievement(3);
                            // 从玩家物品库删除道具
                            addToBag(items[selectedIndex][0], items[selectedIndex][3], -(quantity+1),
                                    items[selectedIndex][1], items[selectedIndex][4], items[selectedIndex][5], items[selectedIndex][6], items[selectedIndex][7], items[selectedIndex][8], items[selectedIndex][9]);
                            // 提示回购所得并刷新回购列表
                            DialogHelper.getInstance(scene).showMessage((new StringBuilder(String.valueOf(scene.hintStrings[86]))).append((price/10)*(quantity+1)).toString(),null,2);
                            loadItems(2, 10);
                            listSize = countCells();
                            scrollOffset = 0;
                            scrollTick = 0;
                            buyMode = 0;
                            quantity = 0;
                            break;
                        }
                        break;
                    case 5: {
                        // The fee is paid before the battle and is kept whether the pet wins or
                        // loses.
                        int fee = challengeFees[selectedIndex];
                        if(scene.player.money>=fee)
                        {
                            scene.player.money -= fee;
                            // 怪物属性取自记录字段 2..8
                            int[] stats=new int[7];
                            // Record fields 2..8 fill stats[0..6] in order: HP, attack, defence,
                            // speed, dodge, crit and skill bits.
                            for (int i = 0; i < 7; i++) {
                                stats[i] = Integer.parseInt(GameScreen.splitString(rawRecords[selectedIndex], '|')[i+2]);
                            }
                            // Both monster HP values come from field 2, and both once-only flags
                            // are cleared, so haste and evasion are available again in each new
                            // challenge.
                            monsterHp=monsterMaxHp=stats[0];
                            monsterAttack=stats[1];
                            monsterDefence=stats[2];
                            monsterSpeed=stats[3];
                            monsterDodge=stats[4];
                            monsterCrit=stats[5];
                            monsterSkills=stats[6];
                            monsterHasted=false;
                            monsterEvading=false;
                            // 宠物 HP：vitals[1]
                            petHp = petMaxHp =scene.companion.vitals[1];

                            // 攻击 = stats[10] + stats[7] * 2
                            petAttack=scene.companion.stats[10]+scene.companion.stats[7]*2;
                            // stats[8] also sets speed and adds to dodge and crit below, so one
                            // stat feeds four pet values.
                            petDefence=scene.companion.stats[12]+scene.companion.stats[8]+scene.companion.stats[9];
                            // stats[8] also feeds dodge and crit at one point per 28. A value
                            // of 56 adds 2 to each.
                            petSpeed=scene.companion.stats[8];
                            // Dodge = bonuses[1] + stats[8]/28
                            petDodge=scene.companion.bonuses[1]+scene.companion.stats[8]/28;
                            // Crit = critRate + stats[8]/28 + stats[24]/14 + bonuses[0]
                            petCrit=scene.companion.critRate+scene.companion.stats[8]/28+scene.companion.stats[24]/14+scene.companion.bonuses[0];
                            // 已学技能按位记入 petSkills
                            petSkills=0;
                            // Each learned skill i (skills[12 + i][1] > 0) sets bit i,
                            // matching the bit order petAttackTurn reads.
                            for(int i=0;i<6;i++)
                            {
                                // Skills 12..17 map to bits 0..5. With skills 12 and 14 learned,
                                // petSkills is 1 + 4 = 5, so thunder and light strike can fire.
                                if(scene.player.skills[i+12][1]>0)
                                {
                                    switch (i)
                                    {
                                        case 0:
                                            petSkills=petSkills+1;
                                            break;
                                        case 1:
                                            petSkills=petSkills+2;
                                            break;
                                        case 2:
                                            petSkills=petSkills+4;
                                            break;
                                        case 3:
                                            petSkills=petSkills+8;
                                            break;
                                        case 4:
                                            petSkills=petSkills+16;
                                            break;
                                        case 5:
                                            petSkills=petSkills+32;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // 战斗一次算完，日志在状态 6 中逐条显示
                            scene.damageFloats.removeAllElements();
                            // The whole battle is computed here, before state 6 is ever drawn, so
                            // the log is complete when the replay starts.
                            resultPending = false;
                            state=6;
                            runBattle();

                            // The two closing lines always add two more pairs, so element 1 exists
                            // even if one side starts at 0 HP, and render's read of it is backed.
                            if(battleOutcome()==1){
                                // pet lose → fail message
                                logEvent("Pet dead", petHp, monsterHp);
                                logEvent("Pet challenge failed", petHp, monsterHp);
                            } else{
                                logEvent("Monster dead", petHp, monsterHp);
                                logEvent("Pet challenge success", petHp, monsterHp);
                            }
                        }
                        else
                        {
                            // Hint 85 is the same message that buying uses when money is short.
                            DialogHelper.getInstance(scene).showMessage(scene.hintStrings[85],null,2);
                        }
                        break;
                    }
                    // States 4 and 6 have no confirm action; the key is only cleared.
                    default:
                        break;
                }
                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
            // Key 7 comes only from the fixed strip in the list touch pass and has no effect
            // beyond clearing input.
            case 7:
                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
            case -5:	// 取消按钮
                // Cancel closes an open popup first; only without one does it act on the state.
                if (buyMode == 1) {
                    // 取消批量购买，并清除临时变量
                    buyMode = 0;
                    quantity = 0;
                    gameScreen.resetKeys();
                    gameScreen.resetTouch();
                    break;
                }
                if (buyMode == 2) {
                    // 取消批量回购，并清除临时变量
                    buyMode = 0;
                    quantity = 0;
                    gameScreen.resetKeys();
                    gameScreen.resetTouch();
                    break;
                }
                switch (state) {
                    case 0:
                    case 1:
                    case 5:
                        close();
                        return;
                    case 6:
                        // 跳过战斗日志的逐条显示，直接结算
                        for (int i = 0; i < scene.damageFloats.size() / 2; i++){
                            // Each pair's counter is raised by 100000, so every line passes its k
                            // × 10 reveal test and render's window clamps to the end of the log. A
                            // counter of 30 becomes 100030.
                            int[] entry= ((int[]) scene.damageFloats.elementAt(i * 2 + 1));
                            entry[0]=entry[0]+100000;
                        }
                        if(battleOutcome()==1){
                            // pet lose → fail message (no reward)
                            DialogHelper.getInstance(scene).showMessage("Challenge failed, please try hard.", null, 2);
                        } else{
                            grantReward();
                        }
                        // The log in damageFloats is kept; the next challenge clears it before
                        // running.
                        state =5;
                        gameScreen.resetKeys();
                        gameScreen.resetTouch();
                        // Returns directly, so the panelId and dirty-flag update at the end of
                        // this method is skipped. The list-cancel cases below set panelId and
                        // dirtyFlags themselves for the same reason.
                        return;
                    case 2:	// 购买/回购列表
                    case 3:
                        // 点击取消后，回退到主界面
                        scrollOffset = 0;
                        // panelId -1 marks the menus of states 0 and 1, which render draws without
                        // a panel.
                        scrollTick = 0;
                        state = 0;
                        selectedIndex = 0;
                        panelId = -1;
                        scene.dirtyFlags |= 1;
                        gameScreen.resetKeys();
                        gameScreen.resetTouch();
                        return;
                    case 4:
                        // 点击取消后，回退到状态 1 的菜单
                        scrollOffset = 0;
                        scrollTick = 0;
                        state = 1;
                        selectedIndex = 0;
                        panelId = -1;
                        scene.dirtyFlags |= 1;
                        gameScreen.resetKeys();
                        gameScreen.resetTouch();
                        return;
                    default:
                        break;
                }
                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
            case 9:
            case 11:
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 22:
                // 方向键移动光标或调整数量
                switch (state) {
                    case 0:
                        // State 0 moves over its three entries and state 1 over its two, the same
                        // counts that render and the touch pass use.
                        selectedIndex = (byte) GameScreen.navigateIndex(selectedIndex, 3, key, 2);
                        break;
                    case 1:
                        selectedIndex = (byte) GameScreen.navigateIndex(selectedIndex, 2, key, 2);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (buyMode == 0) {
                            // 字体滚动帧清零，表示重新开始
                            scrollOffset = 0;
                            scrollTick = 0;
                            // Here rows is the full row count, not capped to one page, so
                            // navigateGrid can move across pages up to index listSize - 1.
                            int rows = listSize/ gridLayout[0] + (listSize% gridLayout[0] + (gridLayout[0] -1))/ gridLayout[0];
                            selectedIndex = (short) navigateGrid(selectedIndex, rows, gridLayout[0], listSize - 1, key);
                        } else if (buyMode == 1) {
                            // Quantity stays zero-based and is bounded by maxQuantity.
                            quantity = (byte) GameScreen.navigateIndex(quantity, maxQuantity, key, 5);
                        } else if (buyMode == 2) {
                            // The sell-back count is bounded by maxQuantity, which is the owned
                            // count set when the popup opened.
                            quantity = (byte) GameScreen.navigateIndex(quantity, maxQuantity, key, 5);
                        }
                        break;
                    case 5:
                        // State 5 moves over all records; state 6 has no branch here.
                        selectedIndex = (byte) GameScreen.navigateIndex(selectedIndex, rawRecords.length, key, 2);
                        break;
                    default:
                        break;
                }
                gameScreen.resetKeys();
                gameScreen.resetTouch();
                break;
            default:
                break;
        }
        // Every path that reaches here forces panelId to 10 and requests a redraw.
        panelId = 10;
        // Bit 1 of dirtyFlags requests a redraw; render sets the flags back to 0 after drawing.
        scene.dirtyFlags |= 1;
    }

    /**
     * Draws the current state. The selected entry's position is recorded while drawing and the
     * cursor is drawn afterwards. The description scroll counters advance here as a side effect,
     * and the redraw request is cleared at the end.
     */
    @Override
    final void render(Canvas2 g) {
        // -1 means no cursor. It is set only when the selected entry is actually drawn.
        int cursorX = -1;
        int cursorY = -1;
        byte cellSize = gridLayout[2];
        byte cols = gridLayout[0];
        switch (state) {
            case 0:
            case 1: {
                // 计算面板区域坐标与尺寸（居中绘制）
                int count = state == 1 ? 2 : 3;
                // Matches the x used for touches: with screen width 480, x = (480 - 106) / 2 =
                // 187, and the frame is 480 - 374 = 106 px wide.
                int x = (short) ((GameScreen.screenWidth - (18 + 35) * 2) / 2);
                short y = (short) ((GameScreen.screenHeight - 30 * count - 12) / 2);
                // 绘制窗口边框
                gameScreen.drawTiledFrame(g, x, y, GameScreen.screenWidth - (x * 2), GameScreen.screenHeight - (y * 2) + 30, 16, 16, 5, 3);
                // 逐项绘制列表条目
                for (int l = 0; l < count; l++) {
                    // Entries are 30 px apart starting 13 px below the box top, inside the 27 px
                    // touch rows that start at y + 5.
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, GameScreen.screenWidth /2, y + 8 + l * 30 + 5, 22, l + 10, null);
                    // 记录光标位置
                    if (l == selectedIndex) {
                        cursorX = GameScreen.screenWidth /2 + 8;
                        cursorY = y + 8 + l * 30 + 10;
                    }
                }
                // 绘制底部按钮
                x += 5;
                // x + 5 and screenHeight - y + 30 are the points the touch pass offsets to build
                // its soft-key rects.
                drawSoftKeys(g, x, GameScreen.screenHeight - y + 30, 3);
                break;
            }
            case 2:
            case 3:
            case 4: {
                // 绘制面板背景图
                drawPanel(g,panelId, 0);
                // 通过面板取道具区域坐标
                short[] listStart = gameScreen.getSpritePoint(gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2,panelId, 2);
                // Panel points 2 and 3 bound the grid, as in the touch pass, so drawn cells and
                // hit cells line up.
                short listX = listStart[0];
                short listY = listStart[1];
                short[] listEnd = gameScreen.getSpritePoint(gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2,panelId, 3);
                // 行数向上取整
                int rows = listSize/ cols + (listSize% cols + (cols -1))/ cols;
                // 列表在区域内居中的偏移
                int offsetX = (listEnd[0] - listX - (cols -1)* cellSize - 16) / 2;
                // The vertical centring assumes a full page of gridLayout[1] rows, then shifts the
                // grid up by 10 px.
                int offsetY = (listEnd[1] - listY - (gridLayout[1] -1)* cellSize - 16) / 2 + (-10);
                // The page is capped after the offsets are computed, matching the touch pass, so
                // the same page start is found.
                if (rows > gridLayout[1]) rows = gridLayout[1];
                // 获取当前页首个道具的序号
                int pageStart = selectedIndex / (rows * cols) * (rows * cols);
                int cell = 0;
                int row = 0;
                int y = offsetY + listY;
                while (row < rows) {
                    for (int col = 0; col < cols; col++) {
                        // With pageStart 16, row 1, column 2 is entry 1 × 8 + 2 + 16 = 26.
                        cell = row * cols + col + pageStart;
                        int x = col * cellSize + listX + offsetX;
                        // Drawing stops at listSize, and the check after the column loop ends the
                        // rows too.
                        if (cell >= listSize)
                            break;
                        // 绘制道具框
                        gameScreen.drawVectorFrame(g, gameScreen.uiSet, x + 8, y + 8, 4, 4, null);
                        // Cells past items.length still get an empty frame but no icon.
                        if (items != null && cell < items.length) {
                            gameScreen.drawVectorFrame(g, gameScreen.iconVector, x + 1, y + 1, 9, items[cell][10] , null);
                            // 回购列表显示数量
                            if(state ==3)
                            {
                                // Two-digit counts start 5 px further left than single digits, so
                                // both end near the same right edge.
                                if (items[cell][2] > 9) {
                                    scene.gameScreen.drawCharString(g, x + 6, y + 7, "" + items[cell][2], null, 6, 5);
                                } else {
                                    scene.gameScreen.drawCharString(g, x + 11, y + 7, "" + items[cell][2], null, 6, 5);
                                }
                            }
                        }
                        // 是否为选择项，若是则记录光标位置
                        if (cell == selectedIndex) {
                            cursorX = x + 8;
                            cursorY = y + 8;
                        }
                    }
                    if (cell >= listSize) break;
                    row++;
                    y += cellSize;
                }
                // 上翻箭头
                if(selectedIndex>= rows * cols) {
                    // The up arrow shows once the selection is past the first page.
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, listEnd[0] - 6, listEnd[1] - 92, 4, 2, null);
                }
                // 下翻箭头
                if(selectedIndex<((listSize-1)/(rows*cols)) * (rows*cols)) {
                    // With listSize 20 and 16 per page, the last page starts at (19 / 16) × 16 =
                    // 16, so any selection below 16 shows the down arrow.
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, listEnd[0] - 6, listEnd[1] - 48, 4, 3, null);
                }
                // 绘制金币图标与持有金币数
                if(state ==2 || state ==3|| state ==4) {
                    // The player's money is drawn under the grid in every list state.
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, listX + 15, listEnd[1] - 24, 21, 0, null);
                    scene.gameScreen.drawCharString(g, listX + 34, listEnd[1] - 19, new StringBuilder(String.valueOf(scene.player.money)).toString(), null, 14, 6);
                }
                // 文字区域的特征点
                short titleY = gameScreen.getSpritePoint(gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2,panelId, 6)[1]; // 标题行 y
                // Panel points 4..7 give the text box: point 6 the title line, 7 the text top, and
                // 4 and 5 the left and bottom-right corners.
                short textTop = gameScreen.getSpritePoint(gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2,panelId, 7)[1]; // 说明区顶 y
                short[] textArea = gameScreen.getSpritePoint(gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2,panelId, 4);
                short textLeft = textArea[0];
                short textAreaY = textArea[1];
                short[] textEnd = gameScreen.getSpritePoint(gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2,panelId, 5);
                short textRight = textEnd[0];
                short textBottom = textEnd[1];
                gameScreen.drawVectorFrame(g, gameScreen.uiSet, GameScreen.screenWidth / 2, textAreaY , 16, -1, null);
                if (items != null && selectedIndex < items.length) {
                    // 绘制道具标题，颜色由道具属性值决定
                    String item = itemName(selectedIndex);
                    int nStyle = 0;
                    // The title style comes from column 13 for types 0 and 1 and column 4 of
                    // menuItemsI for type 3. Type 2 keeps style 0.
                    if (items[selectedIndex][1] < 2) {
                        nStyle = GameScreen.readVectorValue(items[selectedIndex][1] == 0 ? this.gameScreen.equipmentData : this.gameScreen.itemData, items[selectedIndex][0], 13, null);
                    }
                    if (items[selectedIndex][1] == 3) {
                        nStyle = GameScreen.readVectorValue(this.gameScreen.menuItemsI, items[selectedIndex][0], 4, null);
                    }
                    // A style outside 0..6 leaves whatever colour was last set on g.
                    switch (nStyle) {
                        case 0:
                        case 1:
                            g.setColor(0);
                            break;
                        case 2:
                            g.setColor(444697);
                            break;
                        case 3:
                            g.setColor(5679871);
                            break;
                        case 4:
                            g.setColor(12648664);
                            break;
                        case 5:
                            g.setColor(16339479);
                            break;
                        case 6:
                            g.setColor(16711680);
                            break;
                        default:
                            break;
                    }
                    // 绘制标题
                    g.drawString(item, GameScreen.screenWidth / 2, titleY +2, 17);
                }
                // Price and details appear only while buying or selling back; state 4 shows only
                // the title.
                if(state ==2 || state ==3) {
                    // 绘制价格、附魔、孔、强化等信息
                    if (items != null && selectedIndex < items.length) {
                        g.setColor(0);
                        // 计算物品价格
                        int price = priceOf(items[selectedIndex]);
                        if (state ==2) {
                            // The same divisor as the purchase in handleInput, so the shown price
                            // is the price charged.
                            price = price / (this.gameScreen.slotBuffer[0] + 1);
                        }
                        if (state ==3) {
                            // The same tenth that the sell-back pays out.
                            price = price / 10;	// 回购只能卖到物价的1/10
                        }
                        String str;
                        // Both branches build the same text.
                        if(price!=1)
                        {
                            str="price:" + price+"\n";
                        }
                        else
                        {
                            str="price:" + price+"\n";
                        }
                        String details = "";
                        // 类型值为 1 时显示附魔
                        if (items[selectedIndex][3] == 1) {
                            String[] name = {""};
                            if (items[selectedIndex][4] > 0) {
                                // Enchant ids are offset by firstEnchantRow - 1 into itemData. The
                                // text after the first '/' is shown.
                                GameScreen.readVectorValue(this.gameScreen.itemData, items[selectedIndex][4] + scene.player.firstEnchantRow - 1, 0, name);
                                name[0] = GameScreen.splitString(name[0], '/')[1];
                            } else {
                                // An unenchanted type 1 item shows this placeholder instead of a
                                // name.
                                name[0] = "无";
                            }
                            details = (new StringBuilder(String.valueOf(""))).append("\nEnchant:").append(name[0]).toString();
                        }
                        // 类型值小于 9 时显示各孔内容
                        if (items[selectedIndex][3] < 9) {
                            // One line is added per hole, read from record fields 5 onward. An
                            // empty hole shows "none".
                            byte holeCount = getHoleCount(items[selectedIndex][0]);
                            if (holeCount > 0) {
                                for (int x = 0; x < holeCount; x++) {
                                    String[] name = {""};
                                    if (items[selectedIndex][x + 5] > 0) {
                                        // Hole contents are record fields 5 onward, offset by
                                        // firstJewelRow - 1 into itemData.
                                        GameScreen.readVectorValue(this.gameScreen.itemData, items[selectedIndex][x + 5] + scene.player.firstJewelRow - 1, 0, name);
                                        name[0] = GameScreen.splitString(name[0], '/')[1];
                                    } else {
                                        name[0] = "none";
                                    }
                                    // Holes are numbered from 1 in the text, so field 5 appears as
                                    // Hole1.
                                    details = (new StringBuilder(String.valueOf(details))).append("\nHole").append(x + 1).append("：").append(name[0]).toString();
                                }
                            }
                        }
                        // 若道具已强化，则显示强化加成
                        if (items[selectedIndex][8] > 0) {
                            details = (new StringBuilder(String.valueOf(details))).append("\nEnhance:+").toString();
                            // Column 13 of equipmentData is the per-level bonus. Type 2 at level 3
                            // with 4 per level shows "+12defence"; type 1 shows
                            // triangularSum(level) × 4 × 3 as attack.
                            int perLevel = GameScreen.readVectorValue(this.gameScreen.equipmentData, items[selectedIndex][0], 13, null);
                            int level;
                            if (items[selectedIndex][3] == 1) {
                                // Type 1 scales the level through triangularSum and shows three
                                // times the product as attack. Other types show level × field 13
                                // as defence.
                                level = BattleScene2.triangularSum(items[selectedIndex][8]);
                            } else {
                                level = items[selectedIndex][8];
                            }
                            int bonus = level * perLevel;
                            details = (new StringBuilder(String.valueOf(details))).append(items[selectedIndex][3] == 1 ? bonus * 3 : bonus).toString();
                            details = (new StringBuilder(String.valueOf(details))).append(items[selectedIndex][3] == 1 ? "attack" : "defence").toString();
                        }
                        // 取物品说明（类型 0 且字段 9 大于 0 时取第三段，否则取第二段）
                        String[] desc = {""};
                        if ((state == 2 || state == 3 || state == 4) && items != null && selectedIndex < items.length) {
                            if (items[selectedIndex][1] == 3) {
                                GameScreen.readVectorValue(this.gameScreen.menuItemsI, items[selectedIndex][0], 0, desc);
                                desc[0] = GameScreen.splitString(desc[0], '/')[1];
                            } else if (items[selectedIndex][1] == 2) {
                                GameScreen.readVectorValue(this.gameScreen.menuItemsD, items[selectedIndex][0] - scene.player.consumableCount, 0, desc);
                                desc[0] = GameScreen.splitString(desc[0], '/')[1];
                            } else if (items[selectedIndex][1] == 1) {
                                GameScreen.readVectorValue(this.gameScreen.itemData, items[selectedIndex][0], 0, desc);
                                desc[0] = GameScreen.splitString(desc[0], '/')[1];
                            } else if (items[selectedIndex][1] == 0) {
                                // Excellent equipment shows the third '/' segment of its text,
                                // while other items show the second.
                                if (items[selectedIndex][9] > 0) {
                                    GameScreen.readVectorValue(this.gameScreen.equipmentData, items[selectedIndex][0], 0, desc);
                                    desc[0] = GameScreen.splitString(desc[0], '/')[2];
                                } else {
                                    GameScreen.readVectorValue(this.gameScreen.equipmentData, items[selectedIndex][0], 0, desc);
                                    desc[0] = GameScreen.splitString(desc[0], '/')[1];
                                }
                            }
                        }
                        // 折行保存文本
                        wrappedLines = this.gameScreen.wrapText((new StringBuilder(String.valueOf(str))).append(desc[0]).append(details).toString(), textRight - textLeft - 20, false);
                        // 限定文字区域
                        g.setClip(GameScreen.screenWidth /2-(textRight-textLeft)/2+5,textTop+2,textRight-textLeft-10,textBottom-textTop-5);
                        // 可见行数
                        lineCount = (textBottom-textTop)/this.gameScreen.lineHeight;
                        // height is measured in pixels but used below as a line-count bound.
                        int height = textBottom-textAreaY;
                        // 文本在区域内垂直居中的偏移
                        int padding = (textBottom-textTop - this.gameScreen.lineHeight *lineCount)/2;
                        // 逐行绘制文本
                        int lineY = padding;
                        // Every wrapped line is drawn shifted up by scrollOffset, and the clip set
                        // above hides lines outside the box.
                        for (int line = 0 ; line<height && line < wrappedLines.length ; line++) {
                            GameScreen.drawLabel(wrappedLines[line],GameScreen.screenWidth /2-(textRight-textLeft)/2+10,textTop+lineY-scrollOffset,g, 5912108, 13669736,20);
                            lineY += this.gameScreen.lineHeight;
                        }
                    }
                    // 文本总行数超过一屏时逐步滚动
                    if (wrappedLines.length > lineCount && buyMode == 0) {
                        // Each frame adds one tick. Ticks 1..lineHeight are a pause, and each
                        // later tick up to 2 × lineHeight scrolls 1 px. With lineHeight 16, the
                        // text moves 16 px over ticks 17..32 and the cycle restarts at tick 33.
                        scrollTick++;
                        if (scrollTick > this.gameScreen.lineHeight) {
                            // 经过停顿每次滚动1个点，滚完字符行高度
                            if (scrollTick <= this.gameScreen.lineHeight *2) {
                                scrollOffset++;
                            } else {
                                scrollTick = 0;
                            }
                        }
                        // 到文本末尾，文本自动归位
                        if (scrollOffset > (wrappedLines.length - lineCount) * this.gameScreen.lineHeight) {
                            // The text returns to the top once it passes the last page: 10 lines,
                            // 6 visible and lineHeight 16 reset it when scrollOffset exceeds 64.
                            scrollOffset = scrollTick = 0;
                        }
                    }
                    // 绘制光标
                    if (cursorX != -1 && cursorY != -1) {
                        // packedState[0] / 4 % 2 flips between 0 and 1 every four counts, choosing
                        // frame 11 or 12.
                        int blink = scene.packedState[0]/4%2;
                        gameScreen.drawVectorFrame(g, gameScreen.uiSet, cursorX, cursorY, 11+blink, -1, null);
                    }
                }
                if(buyMode ==1) {		// 绘制批量购买菜单
                    // The popup box is 170 × 160 px around the screen centre. bx and by match the
                    // rects the touch pass builds for it.
                    gameScreen.drawTiledFrame(g, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - 80, 85 * 2, 80 * 2, 16, 16, 5, 3);
                    // 绘制道具框
                    int bx = GameScreen.screenWidth / 2 - 80 + 25;
                    int by = GameScreen.screenHeight / 2 - 80 + 28;
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, bx, by, 4, 4, null);
                    // 绘制道具在框内（需缩进7个单位）
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, bx - 7, by - 7, 9, items[selectedIndex][10]  , null);
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, bx + 30, by - 5, 6, 13, null);
                    // The arrow offset cycles through 1..3 with packedState[0] to make the arrows
                    // pulse.
                    int wobble = scene.packedState[0]/2%3+1;
                    // wobble cycles through 1..3, moving the arrows apart and back.
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, bx +66 - wobble, by , 4, 0, null);
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, bx + 86 + wobble, by , 4, 1, null);
                    // 显示购买数量
                    if(quantity +1>9)
                    {
                        // Two-digit counts start 2 px left of single digits to stay centred
                        // between the arrows.
                        scene.gameScreen.drawCharString(g, bx +72, by -3, "" + (quantity +1), null, 14, 5);
                    }
                    else
                    {
                        scene.gameScreen.drawCharString(g, bx +74, by -3, "" + (quantity +1), null, 14, 5);
                    }
                    // 绘制总计价格
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, bx + 5, by + 26, 22, 13, null);
                    // The same divisor as the purchase, so the total shown, unit × (quantity + 1),
                    // is the amount that confirm deducts.
                    int unitPrice = priceOf(items[selectedIndex])/ (this.gameScreen.slotBuffer[0] + 1);
                    // The number starts after the width of the label text in the current font.
                    scene.gameScreen.drawCharString(g, this.gameScreen.font.stringWidth("price：") + bx - 7, by + 30, "" + unitPrice * (quantity + 1), null, 14, 6);
                    // 绘制持有金币
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, bx + 5, by + 61, 22, 14, null);
                    scene.gameScreen.drawCharString(g, this.gameScreen.font.stringWidth("gold：") + bx - 7, by + 65, new StringBuilder(String.valueOf(scene.player.money)).toString(), null, 14, 6);
                    drawSoftKeys(g, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + 80, 3);
                }
                if(buyMode ==2) {		// 绘制批量回购菜单
                    gameScreen.drawTiledFrame(g, GameScreen.screenWidth / 2 - 80 - 5, GameScreen.screenHeight / 2 - 80, 85 * 2, 80 * 2, 16, 16, 5, 3);
                    // 绘制道具框
                    int bx = GameScreen.screenWidth / 2 - 80 + 25;
                    int by = GameScreen.screenHeight / 2 - 80 + 28;
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, bx, by, 4, 4, null);
                    // 绘制道具在框内（需缩进7个单位）
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, bx - 7, by - 7, 9, items[selectedIndex][10] , null);
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, bx + 30, by - 5, 6, 13, null);
                    int wobble = scene.packedState[0]/2%3+1;
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, bx +66 - wobble, by , 4, 0, null);
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, bx + 86 + wobble, by , 4, 1, null);
                    // 显示回购数量
                    if(quantity +1>9)
                    {
                        scene.gameScreen.drawCharString(g, bx +72, by -3, "" + (quantity +1), null, 14, 5);
                    }
                    else
                    {
                        scene.gameScreen.drawCharString(g, bx +74, by -3, "" + (quantity +1), null, 14, 5);
                    }
                    // 绘制总计价格
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, bx + 5, by + 26, 22, 13, null);
                    int price = priceOf(items[selectedIndex]);
                    // Matches the payout: the tenth is truncated before it is multiplied by the
                    // count.
                    scene.gameScreen.drawCharString(g, this.gameScreen.font.stringWidth("price：") + bx - 7, by + 30, "" + price/10*(quantity+1), null, 14, 6);
                    // 绘制持有金币
                    gameScreen.drawVectorFrame(g, gameScreen.iconVector, bx + 5, by + 61, 22, 14, null);
                    scene.gameScreen.drawCharString(g, this.gameScreen.font.stringWidth("gold：") + bx - 7, by + 65, new StringBuilder(String.valueOf(scene.player.money)).toString(), null, 14, 6);
                    drawSoftKeys(g, GameScreen.screenWidth / 2 - 80, GameScreen.screenHeight / 2 + 80, 3);
                }
                break;
            }
            case 5: {
                // Six rows of 35 px start at listY + 22, and the fee column sits at listX + 315
                // under the gold label.
                drawPanel(g, panelId, 1);
                short[] listStart = gameScreen.getSpritePoint(this.gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2,panelId, 2);
                short listX = listStart[0];
                short listY = listStart[1];
                short[] areaEnd = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 5);
                // 处理最大显示6个条目的滚动
                int firstRow = selectedIndex>=6?selectedIndex-6+1:0;
                // The challenge list shows six rows and needs at least six records, because
                // challengeNames[l + firstRow] is read for l = 0..5. firstRow keeps the selection on the last
                // row: selectedIndex 8 gives firstRow 3 and shows records 3..8.
                GameScreen.drawLabel("gold", listX  + 315, listY  + 2, g, 5912108, 13669736,20);
                // firstRow is at most selectedIndex - 5, so the last drawn record is the selected
                // one once the selection passes row 5.
                for(int l=0;l<6;l++) {
                    GameScreen.drawLabel(challengeNames[l + firstRow], listX  + 130, listY  + 22 + 35 * l, g, 5912108, 13669736, 20);
                    // 挑战费用
                    scene.gameScreen.drawCharString(g, listX + 315, l * 35 + (listY + 27), new StringBuilder(String.valueOf(challengeFees[l+firstRow])).toString(), null, 14, 6);
                }
                // The money line sits 210 px, six rows of 35, below the first row.
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, listX + 298, listY + 21+210, 21, 0, null);
                scene.gameScreen.drawCharString(g, listX + 315, listY + 26 + 210, new StringBuilder(String.valueOf(scene.player.money)).toString(), null, 14, 6);
                // The cursor row is the selection itself up to 5, and row 5 after that, because
                // firstRow keeps the selection on the last row. Selection 3 puts it at listY + 31
                // + 105.
                gameScreen.drawVectorFrame(g, gameScreen.uiSet, listX + 110, listY + 31 + ((selectedIndex>=6)?5:selectedIndex) * 35, 4, 1, null);
                g.setColor(11500362);
                g.drawHighlight(listX + 125, ((selectedIndex>=6)?5:selectedIndex) * 35 + (listY + 21),gameScreen.lineHeight);
                // The arrows sit where the touch pass places its 9 and 15 rects, and each one
                // shows only while a move in its direction is possible.
                if (selectedIndex > 0) {
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, (GameScreen.screenWidth >> 1) - 14, areaEnd[1] + 4 - 22, 4, 2, null);
                }
                if (selectedIndex != rawRecords.length - 1) {
                    gameScreen.drawVectorFrame(g, gameScreen.uiSet, (GameScreen.screenWidth >> 1) + 14, areaEnd[1] + 4 - 22, 4, 3, null);
                }
                break;
            }
            case 6: {
                drawPanel(g,panelId, 1);
                short[] listStart = gameScreen.getSpritePoint(gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2,panelId, 2);
                short listX = (short)(listStart[0]-20);
                short listY = (short)(listStart[1]+0);
                short[] areaEnd = gameScreen.getSpritePoint(gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 5);
                int petHpMax=petMaxHp;
                int monHpMax=monsterMaxHp;
                int firstLine;
                int[] entry= ((int[]) scene.damageFloats.elementAt(1));
                // 处理最大显示5个条目的滚动
                if(entry[0]>=5*10)
                {
                    firstLine = entry[0]/10-5+1;
                }
                else
                {
                    firstLine = 0;
                }
                // 日志已显示到末尾时，标记等待结算
                if(firstLine>= scene.damageFloats.size()/2-5&& scene.damageFloats.size()/2-5>=0)
                {
                    // With 12 lines the last window starts at 7. Reaching it marks the result as
                    // pending for the next input.
                    firstLine= scene.damageFloats.size()/2-5;
                    resultPending = true;
                }
                // For logs shorter than five lines, the result is pending once counter / 10 + 1
                // reaches the line count: with 4 lines, at a counter of 30.
                if(scene.damageFloats.size()/2-5<0&&entry[0]/10+1>= scene.damageFloats.size()/2)
                {
                    firstLine=0;
                    resultPending = true;
                }
                // Up to five rows are drawn. With fewer than five lines, the loop stops at the
                // line count.
                for(int l=0;l<5 && (5 <= scene.damageFloats.size()/2 || l != scene.damageFloats.size()/2);l++) {
                    // Line k is drawn only once its own counter reaches k × 10, so lines appear
                    // one at a time.
                    if(((int[]) scene.damageFloats.elementAt((l + firstLine) * 2 + 1))[0]>=((l + firstLine) * 10))
                    {
                        GameScreen.drawLabel(scene.damageFloats.elementAt((l + firstLine) * 2).toString(), GameScreen.screenWidth /2 -(areaEnd[0]-listX)/2+6, listY + 60 + l * 25, g, 5912108, 13669736,20);
                    }
                }
                // The HP bars use the snapshot of the newest revealed line, clamped to the last
                // line, so the bars move in step with the text.
                int lastShown=entry[0]/10;
                if(lastShown>= scene.damageFloats.size()/2-1)
                {
                    lastShown= scene.damageFloats.size()/2-1;
                }
                entry= ((int[]) scene.damageFloats.elementAt(lastShown*2 + 1));
                int petHpShown=entry[1];
                int monsterHpShown=entry[2];

                // Monster health bar
                GameScreen.drawLabel(challengeNames[selectedIndex], listX  + 105, listY  + 10, g, 5912108, 13669736,20);
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, listX  + 20, listY  + 10, 16, 2, null);
                // The bar width scales HP to 55 px against the starting maximum: 40 of 80 gives 27
                // px.
                int monsterBarWidth=monsterHpShown*55/monHpMax;
                g.setColor(0);//color
                g.drawRect(listX  +37,listY +17,56,4);
                g.setColor(16711680);//color
                g.fillRect(listX  +38,listY +18,monsterBarWidth,3);
                // Pet health bar
                GameScreen.drawLabel("Chou Chou", listX  + 105, areaEnd[1]-30, g, 5912108, 13669736, 20);
                gameScreen.drawVectorFrame(g, gameScreen.iconVector, listX  + 265+10, areaEnd[1]-23, 16, 2, null);
                // Same scaling for the pet: 150 of 200 gives 41 px.
                int petBarWidth=petHpShown*55/petHpMax;
                g.setColor(0);//color
                g.drawRect(listX  +282+10,areaEnd[1]-17,56,4);
                g.setColor(16711680);//color
                g.fillRect(listX  +283+10,areaEnd[1]-16,petBarWidth,3);

                break;
            }
            default:
                break;
        }
        // 状态 0~1 的选择光标（带抖动）
        if (cursorX != -1 && cursorY != -1 && state < 2) {
            // The same 1..3 cycle as the popup arrows moves the menu cursor diagonally.
            int wobble = scene.packedState[0]/2%3+1;
            gameScreen.drawVectorFrame(g, gameScreen.iconVector, cursorX + wobble, cursorY + wobble, 5, 2, null);
        }
        // 右下角的按钮框架
        if (state >= 2) {
            // The soft keys are mirrored from panel point 1 across the screen width.
            short[] footerPoint = gameScreen.getSpritePoint(gameScreen.hudSet,GameScreen.screenWidth/2,GameScreen.screenHeight/2, panelId, 1);
            // State 6 passes 2 to drawSoftKeys, while the list states pass 3.
            if(state ==6) {
                drawSoftKeys(g,GameScreen.screenWidth- footerPoint[0], footerPoint[1], 2);
            }
            else {
                drawSoftKeys(g,GameScreen.screenWidth- footerPoint[0], footerPoint[1], 3);
            }
        }

        // Clears the redraw request once the frame is drawn. handleInput sets it again.
        scene.dirtyFlags = 0;
    }
}
