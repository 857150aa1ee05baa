/*
 * Static helpers shared across the game: text lookup for dialogs and tips, sprite, digit, panel,
 * icon and menu drawing through GraphicsHelper, a shared Random, key helpers, sound forwarding and
 * RecordStore persistence. Layout depends on the public statics screenWidth and screenHeight, and
 * animation depends on frameCounter, so these must be set and advanced by the caller before
 * drawing. Sound and vibration calls go to GameCanvas.instance.soundPlayer. SaveData keeps the
 * persistent counters, loaded by initAll and written back one record per store through saveStore,
 * after which each save checks thresholds and calls MissionScreen.completeTask.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏工具类：提示文本、绘制辅助、随机数以及记录存储。
 */
public class GameUtil {
    public static final String versionCode = "100";
    /**
     * Holds null rather than an empty string, so any caller that draws or measures it must handle
     * null itself.
     */
    public static final String emptyText = null;
    public static final int menuHeight = 30;

    public static final int maxScoreX = 500;
    public static final int maxScoreY = 500;

    /**
     * Tile codes kept as bytes, running from 0 to 16; no constant here takes the value 14.
     */
    public static final byte tileEmpty = 0;
    public static final byte tileWall = 1;
    public static final byte tileSpike = 2;
    public static final byte tileBubble = 3;
    public static final byte tileWater = 4;
    public static final byte tileCoin = 5;
    public static final byte tileFish = 6;
    public static final byte tileStone = 7;
    public static final byte tileBlock = 8;
    public static final byte tileMagnet = 9;
    public static final byte tileSpring = 10;
    public static final byte tileBomb = 11;
    public static final byte tileStar = 12;
    public static final byte tileGate = 13;
    public static final byte tileTrap = 15;
    public static final byte tileGoal = 16;

    /**
     * Assigned outside this class; every centring and scaling helper below reads them, so while
     * they are still 0 the scale functions return 0 and centred items land at the origin.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Animation clock read by drawChar, drawGlyph, drawDigits, fillTiled, drawIcon and drawSlider;
     * drawSlider needs it to rise by exactly 1 between frames to tell that it is being called
     * continuously.
     */
    public static int frameCounter;
    /**
     * Compared with idleState in flushPending; pending ids are only delivered while the two
     * differ.
     */
    public static int gameState;

    /**
     * Shared by every randomInt call, so all random values come from one sequence.
     */
    private static Random random = new Random();//全局random

    /**
     * Pose codes for drawChar and drawGlyph; they start at 20, above the 0..10 range that those
     * methods treat as a direct frame number, so the two kinds of pose never clash.
     */
    public static final int modeJump = 20;
    public static final int modeSlide = 21;
    public static final int modeFloat = 22;
    public static final int modeFly = 23;
    public static final int modeSwim = 24;
    public static final int modeRun = 25;

    private static boolean active = true;
    private static int selection = -1;
    private static boolean busy = false;
    /**
     * Private and never reassigned in this class, so flushPending always treats gameState 0 as the
     * state in which pending ids wait.
     */
    private static int idleState = 0;
    /**
     * Written by setPendingId and cleared by flushPending; 0 means nothing is pending, because
     * flushPending only acts on values above 0.
     */
    private static int pendingId = 0;
    public static int resultValue;
    public static boolean isGameOpen = false;
    // The last track played and its loop flag, replayed by a key after an interruption.
    public static int lastTrack;
    public static boolean lastTrackLoops;

    /**
     * 返回版本号字符串。
     */
    public static String getVersion() {
        // Returns its own literal and does not read versionCode.
        return "1.0.2";
    }

    /**
     * 根据索引返回游戏或菜单的文本提示，按照指定宽度自动换行。
     */
    public static String[] getDialogLines(int index, int width) {
        // Unknown indexes and the cases that assign "" leave text empty, and that empty text is
        // still handed to splitText, so whatever it returns for empty input is what the caller
        // gets.
        String text = "";
        // Cases 0..23 hold short fragments, several cut mid-word (case 3 continues case 2), so a
        // sentence is built by fetching consecutive indexes; the '|' characters in later cases are
        // passed to splitText unchanged.
        switch (index) {
            case 0:
                text = "使用方向键躲开";
                break;
            case 1:
                text = "障碍物同时前行";
                break;
            case 2:
                text = "按确定键调节速";
                break;
            case 3:
                text = "度,躲避从上面";
                break;
            case 4:
                text = "掉下来的怪物.";
                break;
            case 5:
                text = "用确定键调整下";
                break;
            case 6:
                text = "落方向,被泡沫";
                break;
            case 7:
                text = "围住时连点确定";
                break;
            case 8:
                text = "键突破泡沫.";
                break;
            case 9:
                text = "鱼竿动的时候连";
                break;
            case 10:
                text = "点确定键,能钓";
                break;
            case 11:
                text = "到金蛋.";
                break;
            case 12:
                text = "下落时按左右调";
                break;
            case 13:
                text = "节方向键,规定";
                break;
            case 14:
                text = "跳跃轨道.";
                break;
            case 15:
                text = "按确定键转换磁";
                break;
            case 16:
                text = "铁的颜色,不能";
                break;
            case 17:
                text = "碰到别的磁铁.";
                break;
            case 18:
                text = "使用";
                break;
            case 19:
                text = "左右键和确定键";
                break;
            case 20:
                text = "演奏明快乐曲.";
                break;
            case 21:
                text = "按左右键调整方";
                break;
            case 22:
                text = "向,躲避木头和";
                break;
            case 23:
                text = "障碍物.";
                break;
            case 24:
                text = "<使用说明>||这是一款单机版游戏,利用网络部分时产生通信费.购买金币时最多产生1200元的信息费.||<请按任意键>";
                break;
            case 25:
                text = "夜间钓鱼|姐姐会处理的…";
                break;
            case 26:
                text = "唉!烦死了!|又该我出马了";
                break;
            case 27:
                text = "提我的名字少交|点钱就可以钓鱼";
                break;
            case 28:
                text = "该我出场了|我可是高科技";
                break;
            case 29:
                text = "";
                break;
            case 30:
                text = "蛋蛋|不知道是什么动物的蛋,好像不会孵化的样子.<没有特点是它最大的特点>.";
                break;
            case 31:
                text = "贞子|偶尔从电视里爬出来的小姐.<夜间钓鱼是她最大的兴趣,每次都吓到好多人>";
                break;
            case 32:
                text = "玛丽|态度不好而且什么都不会的服务员.<因为什么都不会所以只能拖地了> ";
                break;
            case 33:
                text = "天使|自称是20岁的怪老头.跟龟仙人好像是亲戚. <就没见过这么老的天使>";
                break;
            case 34:
                text = "绿头兄弟|躲在叶子下面的双胞胎,没有什么办法把他们分开.<根本就是连体人>";
                break;
            case 35:
                text = "大嘴鳄|戴着红色围巾的凶恶鳄鱼.<胆子很小,所以至今没吃过肉>";
                break;
            case 36:
                text = "多多|因为造纸厂事故而变异成的生命体.<一张会说话的复印纸>";
                break;
            case 37:
                text = "火山兽|跟威严的外貌相反,是个很啰嗦的怪物. <抠门不说,其啰嗦的程度和苍蝇一样>";
                break;
            case 38:
                text = "小雪|用小女孩加上纸壳箱做成的高科技产品.<其实就是小女孩套个箱子>";
                break;
            case 39:
                text = "大胖|老是挺着大肚子跳舞,自以为很有魅力.<把一身的肥肉当做肌肉来炫耀>";
                break;
            case 40:
                text = "手电筒| 夜间也不会受影响";
                break;
            case 41:
                text = "海盗的宝藏|游戏中金币翻倍.";
                break;
            case 42:
                text = "";
                break;
            case 43:
                text = "给";
                break;
            case 44:
                text = "送礼物吗?";
                break;
            case 45:
                text = "金币";
                break;
            case 46:
                text = "购买金币吗?";
                break;
            case 47:
                text = "查看版本";
                break;
            case 48:
                text = "<接续网络>";
                break;
            case 49:
                text = "<接续排行>会产生通话费.要使用吗?";
                break;
            case 50:
                text = "<去游戏屋>会产生通话费.要使用吗?";
                break;
            case 51:
                text = "<送礼物>会产生通话费.要使用吗?";
                break;
            case 52:
                text = "打开所有游戏|才能使用.";
                break;
            case 53:
                text = "可以送给朋友经典小游戏2|(产生通话费)";
                break;
            case 54:
                text = "送礼物|(接续时产生通话费)";
                break;
            case 55:
                text = "接续不稳定";
                break;
            case 56:
                text = "砸金蛋,不知道会出来什么,|确定砸金蛋吗?|";
                break;
            case 57:
                text = "需要金币.|现在购买吗?";
                break;
            case 58:
                text = "没有金蛋了.";
                break;
            case 59:
                text = "重新按号";
                break;
            case 60:
                text = "重新输入|金蛋和金币.";
                break;
            case 61:
                text = "要送出金币|超过所持金币.";
                break;
            case 62:
                text = "要送出金蛋|超过所有的金蛋.";
                break;
            case 63:
                text = "成功发送短信";
                break;
            case 64:
                text = "金币不足";
                break;
            case 65:
                text = "达到1000点!!|开放了夜间模式!!|选择游戏时请按下键";
                break;
            case 66:
                text = "结束游戏吗?";
                break;
            case 67:
                text = "|购买不足金币吗?";
                break;
            case 68:
                text = "可以送给朋友金币和收受金币.使用这功能吗?";
                break;
            case 69:
                text = "最多可以购买1500个金币.";
                break;
            case 70:
                text = "|这款游戏支持低端机型,通话中和暂停时不会自动保存游戏.";
                break;
            case 71:
                text = "游戏中获得的蛋,保管在[金蛋小屋].使用30个金币可以砸一个金蛋,蛋里会出现人物和道具,金币等各种各样的物品.";
                break;
            case 72:
                text = "想在不同的环境下玩游戏,请在选择游戏后点击下方向键,可以在夜间模式进行游戏.在夜间模式可以获得更多的金币和蛋.获得1000分以上才能打开夜间模式.";
                break;
            case 73:
                text = "砸金蛋后获得的物品里有[手电筒]和[海盗的宝藏].在[夜间模式]里[手电筒]可以消去黑暗,[海盗的宝藏]可以让游戏中获得的金币翻倍.";
                break;
            case 74:
                text = "根据网络使用量通信费0元,最多可以购买1200元的金币.在国外利用时费用高.";
                break;
            case 75:
                text = "解锁需要500个金币.用游戏开始时赋予的1000个金币打开游戏.";
                break;
            case 76:
                text = "||<急刹车>|按确认(5)键使用急刹车来调节人物奔跑速度,躲开落下来的怪物,被怪物碰到游戏结束.";
                break;
            case 77:
                text = "||<跳豌豆>|下落时使用左右方向(4,6)键调节跳跃轨道,向上跳,跌落在踏板之外游戏结束.";
                break;
            case 78:
                text = "||<飘飘然>|使用上下左右(2,4,6,8)键前进,躲避怪物,吃掉金币和金蛋.碰到怪物则游戏结束.";
                break;
            case 79:
                text = "||<冲浪>|按左右方向(4,6)键顶着瀑布逆向前进,躲避障碍物,碰到障碍物一定时间内不能控制,人物触碰底部时游戏结束.";
                break;
            case 80:
                text = "||<正负极>|按确认键转换磁铁的颜色.同样的颜色相互排斥,不一样的颜色相互吸引,利用这个原理避免碰撞.";
                break;
            case 81:
                text = "||<跳舞机>|按4,5,6键跳舞来打击踏板.踏板掉落下来,游戏结束.";
                break;
            case 82:
                text = "||<躲泡泡>|按确认(5)键转换移动的方向.被困到泡沫里连点确定键击破泡沫,被推到画面的上下两端或碰到泡沫里的怪物,游戏结束.";
                break;
            case 83:
                text = "||<钓金蛋>|白天需要支付100金币,夜间200金币才能打开游戏.鱼竿晃动时赶快按确认键才能钓上蛋.时间无限制,进行夜间游戏时人物会自动钓鱼,但不能使用物品.";
                break;
            case 84:
                text = "";
                break;
            case 85:
                text = "受推荐的朋友下载游戏可以从信箱里获得1000金币.";
                break;
            case 86:
                text = "没有该电话号或者不支持该机能.";
                break;
            case 87:
                text = "孵化室1:人物2:物品3:金币 {1,1,30},{1,2,20},{1,3,20},{1,4,20},{1,5,10},{1,6,10},{1,7,10},{1,8,1},{1,9,1},{2,0,20},{2,1,70},{3,5,612},{3,20,150},{3,50,20},{3,200,5},{3,700,1},";
                break;
            case 88:
                text = "选择该人物需要500金币";
                break;
            case 89:
                text = "获得该人物需要500金币.";
                break;
            case 90:
                text = "打开3种以上游戏,可以使用|[送礼物]功能.";
                break;
            case 91:
                text = "向朋友推荐该游戏,被推荐的朋友可以获得100金币.(发出短信免费)";
                break;
            case 92:
                text = "|*电话号在卡里时不能使用.";
                break;
            case 93:
                text = "没有接续上,再试一次.";
                break;
            case 94:
                text = "推荐时产生1人5元的通话费.要推荐吗?";
                break;
            case 95:
                text = " ";
                break;
            case 96:
                text = "正式版认证时3000元(免费充值时推荐10名成功时2000元)产生费用.";
                break;
            case 97:
                text = "推荐给10位朋友以上时便宜1000元(发出短信免费)";
                break;
            case 98:
                text = "[免费充值]推荐给10个朋友以上时,便宜1000元.(发出短信免费)";
                break;
            case 99:
                text = "";
                break;
            default:
                break;
        }
        // The caller's width goes straight to splitText, so wrapping depends entirely on that
        // width; getTipText returns the same kind of text without wrapping.
        String[] str = ResourceLoader.splitText(width, text);
        return str;
    }

    /**
     * Every case assigns the value it matched and the default keeps the argument, so the result
     * always equals the input: 17 returns 17 and 18 returns 18.
     */
    public static int snapFrame(int ratio) {
        switch (ratio) {
            case 3:
                ratio = 3;
                break;
            case 6:
                ratio = 6;
                break;
            case 10:
                ratio = 10;
                break;
            case 17:
                ratio = 17;
                break;
            case 20:
                ratio = 20;
                break;
            case 24:
                ratio = 24;
                break;
            case 33:
                ratio = 33;
                break;
            case 36:
                ratio = 36;
                break;
            case 40:
                ratio = 40;
                break;
            default:
                break;
        }
        return ratio;
    }

    /**
     * value must be non-zero, or the % throws ArithmeticException. Without positive the result
     * lies in (-value, value). With it, the result lies in [0, value).
     */
    public static int randomInt(int value, boolean positive) {
        if (positive) {
            // The remainder keeps the sign of nextInt(), and abs then folds it: a draw of -7 with
            // value 5 gives -7 % 5 = -2, returned as 2, while the unsigned branch returns -2.
            return Math.abs(random.nextInt() % value);
        }
        return random.nextInt() % value;
    }

    /**
     * One row per character (10 rows) and one entry per frame 0..10 within that character, indexed
     * by sprite % 20; drawChar and drawGlyph subtract the entry from x, so it sets how far the
     * drawing point sits inside the sprite.
     */
    private static final byte[][] charWidths = {
            {10,9,9,9,8,11,11,9,9,9,9},{15,15,15,12,13,14,14,13,13,13,20},{14,13,13,13,15,7,7,10,10,10,13},{12,12,10,12,11,8,8,11,11,11,18},{16,16,16,16,16,16,16,16,15,15,15},{6,7,8,11,11,8,7,14,15,20,13},{11,9,9,8,11,12,12,11,11,11,11},{17,15,16,16,17,14,14,16,15,17,15},{14,14,14,16,14,12,14,23,22,16,26},{12,14,17,20,21,14,14,12,12,12,11},};

    /**
     * 在指定位置绘制角色精灵，考虑朝向。
     * @param g         渲染上下文
     * @param character 角色索引（每个角色占20帧）
     * @param pose      姿势或帧号
     * @param direction 朝向（0 = 原图，非0 = 翻转图）
     * @param x         X坐标
     * @param y         Y坐标
     */
    public static void drawChar(Graphics g, int character, int pose, int direction, int x, int y) {
        // Each character owns 20 consecutive frames of image group 13. For example, character 2 in
        // modeSlide on an odd frameCounter gives 40 + 1 + 3 = 44, and 44 % 20 = 4 picks
        // charWidths[2][4] = 15.
        int sprite = character * 20;
        try {
            switch (pose) {
                case GameUtil.modeJump:
                    // frameCounter % 4 passed through frameOffset gives 1, 2, 1, 0, so the jump
                    // pose rocks between frames 1 and 2 and briefly shows frame 0.
                    sprite += frameOffset(GameUtil.frameCounter % 4);
                    break;
                case GameUtil.modeSlide:
                    // Two-frame cycle: frames 3 and 4 alternate on each tick.
                    sprite += (GameUtil.frameCounter % 2) + 3;
                    break;
                case GameUtil.modeFloat:
                    sprite += (GameUtil.frameCounter % 2) + 5;
                    break;
                case GameUtil.modeFly:
                    // Four-frame cycle through frames 3..6, overlapping both the slide and float
                    // frames.
                    sprite += (GameUtil.frameCounter % 4) + 3;
                    break;
                case GameUtil.modeSwim:
                    // Three-frame cycle through frames 7, 8 and 9; the run pose below uses only 7
                    // and 8.
                    sprite += 7 + (GameUtil.frameCounter % 3);
                    break;
                case GameUtil.modeRun:
                    sprite += 7 + GameUtil.frameCounter % 2;
                    break;
                default:
                    // Any other pose above 10 leaves the frame at 0 for that character.
                    if (pose <= 10)//不超过10时直接作为帧号
                        sprite += pose;
                    break;
            }
            // direction 0 asks for the unflipped image and any other value for the flipped one, so
            // the offset below has to mirror with it.
            Image characterImage = GraphicsHelper.getImage(13, sprite, direction == 0 ? 0 : 1);
            // Unflipped, the image's left edge is x minus the width entry. Flipped, the same point
            // is measured from the right edge: with an image 30 wide and an entry of 10, the left
            // edge goes to x-10 unflipped and to x-20 flipped, so the drawing point stays 10 px
            // from the same side of the figure.
            int adjustedX = x + (direction == 0 ? -charWidths[character][sprite % 20] : -characterImage.getWidth() + charWidths[character][sprite % 20]);
            if (characterImage != null) {
                // With a BOTTOM anchor, y is the line the figure's feet stand on.
                GraphicsHelper.drawImageAligned(g, characterImage, adjustedX, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        } catch (Exception e) {
            // Any exception while picking or drawing the frame, including a negative pose that
            // makes sprite % 20 negative, only prints the frame index and skips the draw.
            System.out.println("draw_Char err index=" + sprite);
        }
    }

    /**
     * 绘制按索引与类型缩放的角色精灵；type为100时按朝向对齐，否则水平居中。
     */
    public static void drawGlyph(Graphics g, int character, int pose, int direction, int x, int y, int index, int type) {
        // Same frame layout as drawChar, but slide and float hold a single frame (4 and 5) and fly
        // alternates only frames 3 and 4.
        int sprite = character * 20;
        try {
            switch (pose) {
                case GameUtil.modeJump:
                    sprite += frameOffset(GameUtil.frameCounter % 4);
                    break;
                case GameUtil.modeSlide:
                    sprite += 4;
                    break;
                case GameUtil.modeFloat:
                    sprite += 5;
                    break;
                case GameUtil.modeFly:
                    sprite += (GameUtil.frameCounter % 2) + 3;
                    break;
                case GameUtil.modeSwim:
                    sprite += 7 + (GameUtil.frameCounter % 3);
                    break;
                case GameUtil.modeRun:
                    sprite += 7 + GameUtil.frameCounter % 2;
                    break;
                default:
                    if (pose <= 10)
                        sprite += pose;
                    break;
            }
            // direction is not passed here, so no flipped image is chosen; direction only changes
            // the x offset in the type 100 branch.
            Image characterImage = GraphicsHelper.getScaledImage(13, sprite, index, type);
            int adjustedX;
            // Type 100 reuses drawChar's offset rule with charWidths; every other type centres the
            // image on x, e.g. a 40-wide image drawn at x = 120 starts at 100.
            if (type == 100)
                adjustedX = x + (direction == 0 ? -charWidths[character][sprite % 20] : -characterImage.getWidth() + charWidths[character][sprite % 20]);
            else
                adjustedX = x - characterImage.getWidth() / 2;
            if (characterImage != null) {
                GraphicsHelper.drawImageAligned(g, characterImage, adjustedX, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("draw_Char err index=" + sprite);
        }
    }


    /**
     * 根据屏幕尺寸缩放坐标值以适配分辨率
     *
     * @param base 基准坐标值
     * @return 适配当前屏幕尺寸的缩放值
     */
    public static int scaleX(int base) {
        // Scales against a 200-pixel screen height, multiplying before dividing so integer
        // division does not lose the fraction: on a 320-high screen 15 becomes 15 * 320 / 200 =
        // 24.
        return base * screenHeight / 200;
    }

    public static int scaleY(int base) {
        // Scales against a 176-pixel screen width: on a 240-wide screen 10 becomes 2400 / 176 =
        // 13.
        return base * screenWidth / 176;
    }

    // 缩放值与基准值的平均
    public static int midScaleX(int base) {
        // Half-way between the raw and the scaled value: with a screen height of 320,
        // midScaleX(15) = (24 + 15) / 2 = 19, which is the line pitch the option menus below use.
        return (scaleX(base) + base) / 2;
    }

    public static int midScaleY(int base) {
        return (scaleY(base) + base) / 2;
    }


    /**
     * 绘制分隔线（带装饰图案）
     *
     * @param g      图形上下文
     * @param width  分隔线宽
     * @param height 分隔线高
     * @param y      分隔线Y坐标
     * @param color  背景色
     */
    public static void drawDivider(Graphics g,
                                   int width,
                                   int height,
                                   int y,
                                   int color) {
        // 绘制主背景
        GraphicsHelper.fillRoundRectCentered(
                g, screenWidth / 2, y, width, height, color);

        // 绘制两端装饰
        GraphicsHelper.drawImageById(g, 2, 17, screenWidth / 2, y - height / 2 - 6, Graphics.VCENTER | Graphics.HCENTER);
        // The same ornament image is drawn above and below the bar, each centred 6 px beyond its
        // edge: a bar 20 high at y 100 gets ornaments at 84 and 116.
        GraphicsHelper.drawImageById(g, 2, 17, screenWidth / 2, y + height / 2 + 6, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Fill colours for drawPanel: type 10 uses the first as the inner fill and type 11 the second,
     * and the third fills the border ring in both cases.
     */
    private static final int leftSeaBlue = 7456993;
    private static final int rightOrange = 14483196;
    private static final int borderDarkBlue = 10218221;

    /**
     * Row pitch for drawMenu only; the option menus use midScaleX(15) instead.
     */
    private static final int lineHeight = 20;//行高

    /**
     * 绘制带边框的对话面板容器
     *
     * @param g      图形上下文
     * @param width  面板宽
     * @param height 面板高
     * @param y      面板的Y坐标（中心点）
     * @param type   面板类型：10 或 11（决定底色），其它不绘制
     */
    public static void drawPanel(Graphics g, int width, int height, int y, int type) {
        // Left edge that centres the panel: on a 240-wide screen, width 230 gives 120 - 115 = 5.
        int x = (screenWidth / 2) - width / 2;
        y = y - height / 2;//转为面板顶部的Y坐标
        switch (type) {
            case 10:
            case 11:
                int gradientColor = type == 10 ? leftSeaBlue : rightOrange;
                // The border fill is inset 2 px and the inner fill 5 px, which leaves a 3-px ring
                // of border colour: width 230 gives a 226-wide border and a 220-wide inner area.
                GraphicsHelper.fillColorRect(g, x + 2, y + 2, width - 4, height - 4, borderDarkBlue);
                GraphicsHelper.fillColorRect(g, x + 5, y + 5, width - 10, height - 10, gradientColor);

                // The top and bottom ornaments are centred on the panel's edges, so this clip lets
                // them reach above and below the panel while keeping them inside its inner width.
                g.setClip(x + 5, 0, width - 10, screenHeight);
                //上下花纹
                GraphicsHelper.drawImageById(g, 3, 35, screenWidth / 2, y, Graphics.VCENTER | Graphics.HCENTER);
                GraphicsHelper.drawImageById(g, 3, 35, screenWidth / 2, y + height, Graphics.VCENTER | Graphics.HCENTER);
                //左右花纹
                g.setClip(0, y + 5, screenWidth, height - 10);
                GraphicsHelper.drawImageById(g, 3, 36, x, y + height / 2, Graphics.VCENTER | Graphics.HCENTER);
                GraphicsHelper.drawImageById(g, 3, 36, x + width, y + height / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Clipping is reset before the corners so they can cover the ends of both ornament
                // strips.
                GraphicsHelper.resetClip(g);
                //四角
                GraphicsHelper.drawImageCentered(g, 3, 37, x + 4, y + 4, 0, 15);
                GraphicsHelper.drawImageCentered(g, 3, 37, x + width - 5, y + 4, 1, 15);
                GraphicsHelper.drawImageCentered(g, 3, 37, x + 4, y + height - 5, 2, 15);
                GraphicsHelper.drawImageCentered(g, 3, 37, x + width - 5, y + height - 5, 3, 15);
                break;
            default:
                // Any type other than 10 or 11 draws nothing, not even the border.
                break;
        }
    }

    /**
     * 用图片平铺填充屏幕居中的矩形区域(图,X偏移,Y偏移,平铺范围宽,平铺范围高,是否随帧滚动)。
     */
    public static void fillTiled(Graphics g, Image img, int imgX, int imgY, int width, int height, boolean all) {
        int w = img.getWidth(), h = img.getHeight();
        if (all) {//随帧滚动，每个方向多绘制一层
            // The clip is the target area, centred on the screen and shifted left and up by imgX
            // and imgY, so the tiles drawn past its edges are cut off.
            g.setClip(screenWidth / 2 - (width / 2) - imgX, screenHeight / 2 - (height / 2) - imgY, width, height);
            // One extra row and column are needed because every tile is first moved back one tile
            // and then forward by frameCounter % w. With w = 16 on frame 20 the shift is 4, so the
            // first column starts 12 px left of the area and the pattern moves 1 px per frame,
            // repeating every w frames.
            for (int y = 0; y < height / h + 2; y++)
                for (int x = 0; x < width / w + 2; x++)
                    GraphicsHelper.drawImageAligned(g, img, (screenWidth / 2) - (width / 2) - imgX - w + x * w + (frameCounter % w),
                            (screenHeight / 2) - (height / 2) - imgY - h + y * h + (frameCounter % h),
                            Graphics.TOP | Graphics.LEFT);
            GraphicsHelper.resetClip(g);
        } else {
            g.setClip(screenWidth / 2 - (width / 2) - imgX, screenHeight / 2 - (height / 2) - imgY, width, height);
            // Example of the extra tile: width 100 with 32-px tiles gives 100 / 32 = 3, plus one,
            // so 4 columns cover 128 px.
            for (int y = 0; y < height / h + 1; y++)
                for (int x = 0; x < width / w + 1; x++)//平铺次数加1以确保完全覆盖目标区域
                    GraphicsHelper.drawImageAligned(g, img, (screenWidth / 2) - (width / 2) - imgX + x * w, (screenHeight / 2) - (height / 2) - imgY + y * h, Graphics.TOP | Graphics.LEFT);
            GraphicsHelper.resetClip(g);
        }
    }

    /**
     * 用数字图片绘制整数
     *
     * @param g           图形上下文
     * @param value       要绘制的整数值
     * @param x           X坐标
     * @param y           Y坐标
     * @param alignment   对齐类型（3=居中，6=右对齐，其它=左起）
     * @param colorScheme 数字字体方案
     * @param bounce      是否按帧跳动
     */
    public static int drawNumber(Graphics g, int value, int x, int y, int alignment, int colorScheme, boolean bounce) {
        // The int becomes its decimal text; a negative value puts '-' into the string, which
        // drawDigits turns into a frame number below 0.
        return drawDigits(g, "" + value, x, y, alignment, colorScheme, bounce, -1);
    }

    /**
     * 用数字图片绘制数字字符串
     *
     * @param g           图形上下文
     * @param value       要绘制的文本
     * @param x           X坐标
     * @param y           Y坐标
     * @param alignment   对齐类型（3=居中，6=右对齐，其它=左起）
     * @param colorScheme 数字字体方案
     * @param bounce      是否按帧跳动
     */
    public static int drawText(Graphics g, String value, int x, int y, int alignment, int colorScheme, boolean bounce) {
        // Concatenating with "" turns a null value into the text "null" instead of throwing.
        return drawDigits(g, "" + value, x, y, alignment, colorScheme, bounce, -1);
    }

    /**
     * 逐个渲染十进制数字字符，从最后一位开始向左绘制。
     *
     * @param graphics     渲染发生的图形上下文。
     * @param text         要渲染的数字字符串（由ASCII字符'0'-'9'组成）。
     * @param startX       起始X坐标（基于对齐进行调整）。
     * @param startY       Y坐标。
     * @param alignment    对齐方式（3=居中，6=右对齐，其它=左起）。
     * @param colorScheme  数字字体方案（0-3）。
     * @param bounce       为true时相邻数字按帧交替上下跳动。
     * @param highlightPos 只绘制该位置的数字，-1表示全部绘制。
     */
    public static int drawDigits(Graphics graphics, String text, int startX, int startY, int alignment,
                                 int colorScheme, boolean bounce, int highlightPos) {
        // One byte per character for the ASCII digits this expects; the returned count is this
        // byte length.
        byte[] chars = text.getBytes();
        int length = chars.length;
        int digitWidth = 0;
        int digitHeight = 0;
        int fontId = 0;

        // Each scheme sets the digit spacing, the frame height and the image id. Any other scheme
        // leaves all three at 0, so every digit is drawn at the same x.
        switch (colorScheme) {
            case 0:
                digitWidth = 10;
                digitHeight = 13;
                fontId = 4;
                break;
            case 1:
                digitWidth = 12;
                digitHeight = 17;
                fontId = 3;
                break;
            case 2:
                digitWidth = 8;
                digitHeight = 8;
                fontId = 15;
                break;
            case 3:
                digitWidth = 12;
                digitHeight = 16;
                fontId = 7;
                break;
            default:
                break;
        }

        // Digits go from the last to the first, i at baseX + startX - i * w. With alignment 3 and
        // "123" in scheme 0 (w = 10), baseX = -5 + 15 = 10, so '3' is at startX+10, '2' at startX
        // and '1' at startX-10. With 6 the first digit sits at startX + w/2 and the number runs
        // right from startX; with any other value the last digit sits at startX - w/2 and the
        // number ends at startX.
        int baseX = -digitWidth / 2;

        if (alignment == 3) {
            baseX += (digitWidth * length) / 2;
        } else if (alignment == 6) {
            baseX += digitWidth * length;
        }

        for (int i = 0; i < length; i++) {
            // Positions count from the right, so highlightPos 0 draws only the last character and
            // 1 the one before it.
            if (highlightPos >= 0 && i != highlightPos) {
                continue;
            }
            // The character's code minus '0' becomes the frame index: '7' (55) minus '0' (48)
            // gives frame 7.
            int digit = chars[(length - 1) - i] - '0';//从末位开始取数字
            int offsetY = 0;
            // Even positions drop 1 px on even frames and odd positions on odd frames, so
            // neighbouring digits move in turn.
            if (bounce) {
                if (i % 2 == 0) {
                    if ((GameUtil.frameCounter % 2) == 0) {
                        offsetY = 1;
                    }
                } else {
                    if (GameUtil.frameCounter % 2 == 1) {
                        offsetY = 1;
                    }
                }
            }

            GraphicsHelper.drawImageCentered(graphics, 3, fontId, baseX + startX - i * digitWidth, startY
                    + offsetY, digit, digitHeight);
        }
        // The full length is returned even when highlightPos limits the drawing to one digit.
        return chars.length;
    }

    /**
     * 绘制滚动条
     */
    public static void drawScrollbar(Graphics g, int x, int y0, int barHeight, int index, int pageSize) {
        // The thumb moves from the top (index 0) to the bottom (index pageSize - 1): index 2 of 5
        // on a 100-px bar gives 200 / 4 = 50. pageSize must be at least 2, because 1 makes the
        // divisor 0 and throws ArithmeticException.
        int thumbY = index * barHeight / (pageSize - 1);
        // The track is 11 px wide, from x-5 to x+5, and barHeight tall from y0.
        GraphicsHelper.fillColorRect(g, x - 5, y0, 11, barHeight, 0x84be84);
        // The same image sits 5 px above the track with a bottom anchor and 5 px below it with a
        // top anchor; the final argument is 0 above and 2 below.
        GraphicsHelper.drawImageSafe(g, 12, 2, x, y0 - 5, Graphics.BOTTOM | Graphics.HCENTER, 0);
        GraphicsHelper.drawImageSafe(g, 12, 2, x, y0 + barHeight + 5, Graphics.TOP | Graphics.HCENTER, 2);
        GraphicsHelper.drawImageById(g, 1, 14, x, y0 + thumbY, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Only items from start onward are drawn, and the panel height follows: 4 items with start 1
     * give 3 * 20 + 10 = 70 px.
     */
    public static void drawMenu(Graphics g, String[] items, int start, int delayMillis) {
        int panelH = (items.length - start) * lineHeight + 10;
        drawPanel(g, screenWidth - 10, panelH, screenHeight / 2, 11);

        // The first line sits 15 px below the panel top, which is centred on the screen, and each
        // later line is lineHeight lower.
        int lineY = screenHeight / 2 - panelH / 2 + 15;
        for (int i = start; i < items.length; i++) {
            GraphicsHelper.drawText(g, items[i], screenWidth / 2, lineY, 3, 0x4824aa);
            lineY += lineHeight;
        }
        // The frame is flushed first, then the calling thread blocks for delayMillis ms so the
        // menu stays visible.
        GameCanvas.tickFrame();

        GameCanvas.sleepMillis(delayMillis);
    }

    /**
     * 将索引向前或向后移动（含环绕）
     */
    public static int wrapIndex(int index, int delta, int length) {
        // Stepping past either end jumps to the opposite end rather than keeping the remainder: 1
        // + -3 = -2 gives 4, and 3 + 4 = 7 gives 0, so the wrap matches a true modulo only for
        // steps of one.
        int newIndex = index + delta;
        if (newIndex < 0) {
            newIndex = length - 1;
        }
        if (newIndex >= length) {
            newIndex = 0;
        }
        return newIndex;
    }

    /**
     * 根据type，在指定位置绘制图标
     *
     * @param g          图形上下文
     * @param x          位置X
     * @param y          位置Y
     * @param variant    图标变体（0 或其它）
     * @param anchor     锚点
     * @param type       图标索引：-1..8，大于8不绘制
     */
    public static void drawIcon(Graphics g, int x, int y, int variant, int anchor, int type) {

        // Types above 8 return here; types below -1 fall through the switch to the default and
        // also draw nothing.
        if (type > 8) return;

        switch (type) {
            case -1:
                if (variant == 0) {
                    GraphicsHelper.drawImageById(g, 12, 32, x, y, anchor);
                } else {
                    GraphicsHelper.drawImageById(g, 12, 37, x, y, anchor);

                }
                return;
            case 0:
                // Type 0 is animated: frameCounter % 4 through frameOffset adds 1, 2, 1, 0 to
                // image 32 (variant 0) or 36 (other variants); on frame 5 the remainder 1 gives
                // offset 2, so variant 0 draws image 34.
                GraphicsHelper.drawImageAligned(g, GraphicsHelper.getScaledImage(12, variant == 0 ?
                                32 + frameOffset(GameUtil.frameCounter % 4) : 36 + frameOffset(GameUtil.frameCounter % 4),
                        0, 100), x, y + rowOffsets[type], anchor);

                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Types 1..5 map to frames 0..4 of image 32 + variant, with 40-px frames for
                // variant 0 and 50-px frames otherwise, lifted by the type's entry in rowOffsets.
                int frameHeight = variant == 0 ? 40 : 50;
                GraphicsHelper.drawImageCentered(g, 3, 32 + variant, x, y + rowOffsets[type], type - 1, frameHeight);
                return;
            case 6:
            case 7:
            case 8:
                // Types 6..8 map to frames 0..2 of image 34 with 18-px frames, and variant is
                // ignored.
                GraphicsHelper.drawImageCentered(g, 3, 34, x, y + rowOffsets[type], type - 6, 18);
                return;
            default:
                break;
        }
    }

    /**
     * Indexed by types 0..8, which is exactly its nine entries; type -1 returns before this table
     * is read.
     */
    private static int[] rowOffsets = {//各图标类型的纵向偏移
            0, -10, -18, -28, -32,
            -25, -19, -7, 0};

    /**
     * 绘制小图标。
     *
     * @param g     渲染上下文
     * @param x     X坐标
     * @param y     Y坐标
     * @param frame 图标帧索引
     */
    public static void drawSmallIcon(Graphics g, int x, int y, int frame) {
        // Same 16-px strip that drawOptionsMenu uses for its buttons (frames 0, 1 and 3);
        // drawTitle passes frame 2.
        GraphicsHelper.drawImageCentered(g, 0, 14, x, y, frame, 16);
    }

    /**
     * 四帧循环的帧偏移：0,1,2,其它 → 1,2,1,0。
     */
    public static int frameOffset(int step) {
        // drawChar, drawGlyph and drawIcon call this with frameCounter % 4; a negative counter
        // would give a negative remainder, which lands in the default and returns 0.
        switch (step) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * 获取指定索引的提示字符串。
     *
     * @param index 文本索引。
     * @return 对应的字符串。
     */
    public static String getTipText(int index) {
        // Same index layout as getDialogLines, but it returns the raw text without wrapping, and
        // several entries are cut or worded differently; index 95 here is empty where
        // getDialogLines has a single space.
        String text = "";
        switch (index) {
            case 0:
                text = "用方向键躲";
                break;
            case 1:
                text = "开障碍物";
                break;
            case 2:
                text = "";
                break;
            case 3:
                text = "按确定(5)键调";
                break;
            case 4:
                text = "节速度,躲避从上面";
                break;
            case 5:
                text = "掉下来的怪物.";
                break;
            case 6:
                text = "确定键调整方向";
                break;
            case 7:
                text = "被泡沫围住连点确定";
                break;
            case 8:
                text = "键突破泡沫.";
                break;
            case 9:
                text = "鱼竿动的时候";
                break;
            case 10:
                text = "连点确定键,";
                break;
            case 11:
                text = "能钓到金蛋.";
                break;
            case 12:
                text = "下落时按左";
                break;
            case 13:
                text = "右方向键调节规定";
                break;
            case 14:
                text = "的跳跃轨道.";
                break;
            case 15:
                text = "按确定键转换磁";
                break;
            case 16:
                text = "铁的颜色,不能碰到";
                break;
            case 17:
                text = "别的磁铁.";
                break;
            case 18:
                text = "使用";
                break;
            case 19:
                text = "左右键和确定键演";
                break;
            case 20:
                text = "奏明快乐曲.";
                break;
            case 21:
                text = "按左右键调";
                break;
            case 22:
                text = "整方向,躲避木头和障";
                break;
            case 23:
                text = "碍物.";
                break;
            case 24:
                text = "<使用说明>||这是一款单机版游戏,利用网络部分时产生通信费.购买金币时最多产生1200元的信息费.||<请按任意键>";
                break;
            case 25:
                text = "夜间钓鱼|姐姐会处理的…";
                break;
            case 26:
                text = "唉!吧烦死了!不管是蛋|还是什么都拿过来了?";
                break;
            case 27:
                text = "提我的名字|少交一点钱就可以钓鱼了";
                break;
            case 28:
                text = "按命令|追踪金币的位子";
                break;
            case 29:
                text = "";
                break;
            case 30:
                text = "蛋蛋|不知道是什么动物的蛋,好像不会孵化的样子.<没有特点是它最大的特点>.";
                break;
            case 31:
                text = "贞子|偶尔从电视里爬出来的小姐.<夜间钓鱼是她最大的兴趣,每次都吓到好多人>";
                break;
            case 32:
                text = "玛丽|态度不好而且什么都不会的服务员.<什么都不会所以只能拖地了> ";
                break;
            case 33:
                text = "天使|自称是20岁的怪老头.跟龟仙人好像是亲戚. <就没见过这么老的天使…>";
                break;
            case 34:
                text = "绿头兄弟|躲在叶子下面的双胞胎,没有什么办法把他们分开.<根本就是连体人!!>";
                break;
            case 35:
                text = "大嘴鳄|戴着红色围巾的凶恶鳄鱼.<胆子很小,所以至今没吃过肉>";
                break;
            case 36:
                text = "多多|因为造纸厂事故而变异成的生命体.<一张会说话的复印纸.>";
                break;
            case 37:
                text = "火山兽|跟威严的外貌相反,是个很啰嗦的怪物. <抠门不说,其啰嗦的程度和苍蝇一样>";
                break;
            case 38:
                text = "小雪|用小女孩加上纸壳箱做成的高科技产品.<难道小女孩套个箱子就能飞了?>";
                break;
            case 39:
                text = "大胖|老是挺着大肚子跳舞,自以为很有魅力.<把一身的肥肉当做肌肉来炫耀>";
                break;
            case 40:
                text = "手电筒| 夜间也不会受影响";
                break;
            case 41:
                text = "海盗的宝藏|游戏中金币翻倍.";
                break;
            case 42:
                text = "";
                break;
            case 43:
                text = "给";
                break;
            case 44:
                text = "送礼物吗?";
                break;
            case 45:
                text = "金币";
                break;
            case 46:
                text = "购买金币吗?";
                break;
            case 47:
                text = "查看版本";
                break;
            case 48:
                text = "<接续网络>";
                break;
            case 49:
                text = "<接续排行>会产生通话费.要使用吗?";
                break;
            case 50:
                text = "<去游戏屋>会产生通话费.要使用吗?";
                break;
            case 51:
                text = "<送礼物>会产生通话费.要使用吗?";
                break;
            case 52:
                text = "打开所有游戏|才能使用.";
                break;
            case 53:
                text = "可以送给朋友经典小游戏2|(产生通话费)";
                break;
            case 54:
                text = "送礼物|(接续时产生通话费)";
                break;
            case 55:
                text = "接续不稳定";
                break;
            case 56:
                text = "砸金蛋,不知道会出来什么,|确定砸金蛋吗?|";
                break;
            case 57:
                text = "需要金币.|现在购买吗?";
                break;
            case 58:
                text = "没有金蛋了.";
                break;
            case 59:
                text = "重新按号";
                break;
            case 60:
                text = "重新输入|金蛋和金币.";
                break;
            case 61:
                text = "要送出金币|超过所持金币.";
                break;
            case 62:
                text = "要送出金蛋|超过所有的金蛋.";
                break;
            case 63:
                text = "成功发送短信";
                break;
            case 64:
                text = "金币不足";
                break;
            case 65:
                text = "达到1000点!!|开放了夜间模式!!|选择游戏时请按下键";
                break;
            case 66:
                text = "结束游戏吗?";
                break;
            case 67:
                text = "|购买不足金币吗?";
                break;
            case 68:
                text = "可以送给朋友金币和收受金币.使用这功能吗?";
                break;
            case 69:
                text = "最多可以购买1500个金币.";
                break;
            case 70:
                text = "|这款游戏支持低端机型,通话中和暂停时不会自动保存游戏.";
                break;
            case 71:
                text = "游戏中获得的蛋,保管在[金蛋小屋].使用30个金币可以砸一个金蛋,蛋里会出现人物和道具,金币等各种各样的物品.";
                break;
            case 72:
                text = "想在不同的环境下玩游戏,选择游戏后按下方向键,可以在夜间模式进行游戏.在夜间模式可以获得更多的金币和蛋.获得1000分以上才能打开夜间模式.";
                break;
            case 73:
                text = "砸金蛋后获得的物品里有[手电筒]和[海盗的宝藏].在[夜间模式]里[手电筒]可以消去黑暗,[海盗的宝藏]可以让游戏中获得的金币翻倍.";
                break;
            case 74:
                text = "根据网络使用量通信费0元,最多可以购买1200元的金币.在国外利用时费用高.";
                break;
            case 75:
                text = "解锁需要500个金币.用游戏开始时赋予的1000个金币打开游戏.";
                break;
            case 76:
                text = "||<急刹车>|按确认(5)键使用急刹车来调节人物奔跑速度,躲开落下来的怪物,被怪物碰到游戏结束.";
                break;
            case 77:
                text = "||<跳豌豆>|下落时使用左右方向(4,6)键调节跳跃轨道,向上跳,跌落在踏板之外游戏结束.";
                break;
            case 78:
                text = "||<飘飘然>|使用上下左右(2,4,6,8)键前进,躲避怪物,吃掉金币和金蛋.碰到怪物则游戏结束.";
                break;
            case 79:
                text = "||<冲浪>|按左右方向(4,6)键顶着瀑布逆向前进,躲避障碍物,碰到障碍物一定时间内不能控制,人物触碰底部时游戏结束.";
                break;
            case 80:
                text = "||<正负极>|按确认键转换磁铁的颜色.同样的颜色相互排斥,不一样的颜色相互吸引,利用这个原理避免碰撞.";
                break;
            case 81:
                text = "||<跳舞机>|按4,5,6键跳舞来打击踏板.踏板掉落下来,游戏结束.";
                break;
            case 82:
                text = "||<躲泡泡>|按确认(5)键转换有用的方向.被困到泡沫里连点确定键击破泡沫,被推到画面的上下两端或碰到泡沫里的怪物,游戏结束.";
                break;
            case 83:
                text = "||<钓金蛋>|白天需要支付100金币,夜间200金币才能打开游戏.鱼竿晃动时赶快按确认键才能钓上蛋.时间无限制,进行夜间游戏时人物会自动钓鱼,但不能使用物品.";
                break;
            case 84:
                text = "";
                break;
            case 85:
                text = "受推荐的朋友下载游戏可以从信箱里获得1000金币.";
                break;
            case 86:
                text = "没有该电话号或者不支持该机能.";
                break;
            case 87:
                text = "孵化室1:人物2:物品3:金币 {2,0,20},{2,1,70},{3,5,612},{3,20,150},{3,50,20},{3,200,5},{3,700,1},{2,0,20},{2,1,70},{3,5,612},{3,20,150},{3,50,20},{3,200,5},{2,0,20},{2,1,70},{3,5,612},{3,20,150},{3,50,20},";
                break;
            case 88:
                text = "选择该人物需要500金币";
                break;
            case 89:
                text = "获得该人物需要500金币.";
                break;
            case 90:
                text = "打开3种以上游戏,可以使用|[送礼物]功能.";
                break;
            case 91:
                text = "向朋友推荐该游戏,被推荐的朋友可以获得100金币.(发出短信免费)";
                break;
            case 92:
                text = "|*电话号在卡里时不能使用.";
                break;
            case 93:
                text = "没有接续上,再试一次.";
                break;
            case 94:
                text = "推荐时产生1人5元的通话费.要推荐吗?";
                break;
            case 95:
                text = "";
                break;
            case 96:
                text = "正式版认证时3000元(免费充值时推荐10名成功时2000元)产生费用.";
                break;
            case 97:
                text = "推荐给10位朋友以上时便宜1000元(发出短信免费)";
                break;
            case 98:
                text = "[免费充值]推荐给10个朋友以上时,便宜1000元.(发出短信免费)";
                break;
            case 99:
                text = "";
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * 当前按键是数字键('0'-'9')时返回该键码，否则返回传入值。
     *
     * @param key 默认键码。
     * @return 处理后的按键代码。
     */
    public static int getDigitKey(int key) {

        // GameCanvas.rawKeyCode is read as the current key code here. Only the characters '0'..'9'
        // replace key.
        switch (GameCanvas.rawKeyCode) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                key = GameCanvas.rawKeyCode;//数字
                break;

        }
        // Example: if rawKeyCode is '5' (53), 53 is returned whatever key was passed; any
        // non-digit code returns key unchanged.
        return key;
    }

    /**
     * 根据按键代码解析出新的选择值与确认标志。
     *
     * @param key       按键代码。
     * @param selection 当前选择值。
     * @param withSound 是否触发提示动作。
     * @return [0]=选择值，[1]=确认标志。
     */
    public static int[] resolveCell(int key, int selection, boolean withSound) {
        // result[1] starts at 0 and result[0] at the current selection. Key 142 gives {0,0}, key
        // 145 gives {1,0}, key 190 gives {1,1}, keys 8 and 131 give {selection,1}, and any other
        // key gives {selection,0}. Sound 18 is used for the selection moves and sound 0 for the
        // confirmations, and only when withSound is set.
        int[] result = new int[2];
        result[0] = selection;
        switch (key) {
            case 142:
                result[0] = 0;
                if (withSound) {
                    playSound(18, false);
                }
                break;
            case 145:
                result[0] = 1;
                if (withSound) {
                    playSound(18, false);
                }
                break;
            case 190:
                result[0] = 1;
                result[1] = 1;
                if (withSound) {
                    playSound(0, false);
                }
                break;
            case 8:
            case 131:
                if (withSound) {
                    playSound(0, false);
                }
                result[1] = 1;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 绘制背景、换行文本和底部小图标。
     *
     * @param g      渲染图形上下文。
     * @param title  要显示的文本。
     * @param lineIndex 选项索引（传给选项菜单）。
     */
    public static void drawTitle(Graphics g, String title, int lineIndex) {
        // Draws the backdrop, then the wrapped title with no panel and left-aligned (anchor 6),
        // then icon frame 2 near the bottom: with a screen height of 320, midScaleX(20) = (32 +
        // 20) / 2 = 26, so it sits at y 294.
        GameCanvas.instance.startScreen.drawBackdrop(g, 1);
        drawWrappedOptions(g, title, false, lineIndex, 6, false);
        drawSmallIcon(g, screenWidth / 2, screenHeight - midScaleX(20), 2);
    }

    /**
     * Marker state kept between calls; the starting {100, 100} is replaced on the first call
     * unless frameCounter is then exactly 1.
     */
    private static int[] lastPosition = {100, 100};
    private static int lastFrame = 0;

    //指示标记逐帧向目标位置靠近
    public static void drawSlider(Graphics g, int targetX, int targetY, int style) {
        // A gap of more than one frame since the last call (or a first call) snaps the marker to
        // the target, so it does not glide in from an old place.
        if (lastFrame != GameUtil.frameCounter - 1) {
            lastPosition[0] = targetX;
            lastPosition[1] = targetY;
        }

        lastFrame = GameUtil.frameCounter;
        // Each call moves half the remaining distance, with truncation. Moving down from 100 to 20
        // gives 60, 40, 30, 25, 22, 21, 20. Moving up from 20 to 100 gives 60, 80, 90, 95, 97, 98,
        // 99 and then stays at 99, because (99 + 100) / 2 truncates.
        lastPosition[0] = (targetX + lastPosition[0]) / 2;
        lastPosition[1] = (targetY + lastPosition[1]) / 2;

        // Style 0 draws an image 10 px right of and 3 px above the point. Style 1 draws a frame
        // that shifts right by 0..2 px with frameCounter % 3. Any other style draws nothing but
        // still updates the position.
        if (style == 0) {
            GraphicsHelper.drawImageById(g, 1, 19, lastPosition[0] + 10, lastPosition[1] - 3, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (style == 1) {
            GraphicsHelper.drawImageCentered(g, 0, 6, lastPosition[0] + (GameUtil.frameCounter % 3), lastPosition[1], 0, 18);
        }
    }

    /**
     * 绘制文本行，并按索引绘制选项按钮与指示标记。
     *
     * @param g              渲染图形上下文。
     * @param lines          要渲染的文本行。
     * @param panel          为true时渲染背景面板。
     * @param lineIndex      选中的选项（0或其它非负值），-10 只显示一个按钮，其它负数不显示按钮。
     * @param anchor         文本对齐（6=左侧，3=居中）。
     * @param poorNet        未使用。
     * @return [0]=起始Y，[1]=结束Y。
     */
    public static int[] drawOptionsMenu(Graphics g, String[] lines, boolean panel, int lineIndex, int anchor, boolean poorNet) {
        // Centres the text block vertically and then moves it 5 px down: 4 lines at a pitch of 19
        // on a 320-high screen start at 160 - 76/2 + 5 = 127.
        int originY = screenHeight / 2 - (lines.length * midScaleX(15) / 2) + 5;
        int currentY = originY;
        // The panel is 10 px taller (+60 instead of +50) when a button row will be drawn, which
        // happens for lineIndex -10 or any value of 0 or more.
        if (panel) {
            if (lineIndex == -10) {
                drawPanel(g, screenWidth - 5, lines.length * midScaleX(15) + 60, screenHeight / 2, 11);
            } else if (lineIndex >= 0) {
                drawPanel(g, screenWidth - 5, lines.length * midScaleX(15) + 60, screenHeight / 2, 11);
            } else {
                drawPanel(g, screenWidth - 5, lines.length * midScaleX(15) + 50, screenHeight / 2, 11);
            }
        }
        for (int i = 0; i < lines.length; i++) {
            // A null line, or an anchor other than 3 or 6, draws no text but still takes up one
            // pitch, so the rows below keep their places.
            if (lines[i] != null) {
                if (anchor == 6) {
                    GraphicsHelper.drawText(g, lines[i], 10, currentY, 6, 0);
                } else if (anchor == 3) {
                    GraphicsHelper.drawText(g, lines[i], screenWidth / 2, currentY, 3, 0);
                }
            }
            currentY += midScaleX(15);
        }

        int separatorHeight = 5;
        // Two buttons at one quarter and three quarters of the width use frames 0 and 1. The
        // slider points at the left button for lineIndex 0 and at the right one for any positive
        // value.
        if (lineIndex >= 0) {
            currentY += separatorHeight * 2;
            GraphicsHelper.drawImageCentered(g, 0, 14, screenWidth / 4, currentY, 0, 16);
            GraphicsHelper.drawImageCentered(g, 0, 14, screenWidth / 4 * 3, currentY, 1, 16);
            if (lineIndex == 0) {
                drawSlider(g, screenWidth / 4 - 30, currentY, 1);
            } else {
                drawSlider(g, screenWidth / 4 * 3 - 35, currentY, 1);
            }
        } else if (lineIndex == -10) {
            // lineIndex -10 draws a single centred button (frame 3) and no slider.
            currentY += separatorHeight * 2;
            GraphicsHelper.drawImageCentered(g, 0, 14, screenWidth / 2, currentY, 3, 16);
        }

        // Returns the first line's y and the button row's y, or one pitch past the last line when
        // no buttons are drawn, so callers can place content below.
        return new int[]{originY, currentY};
    }

    /**
     * 绘制简单的文本列表，不带选项按钮。
     *
     * @param g              渲染图形上下文。
     * @param lines          要显示的文本行。
     * @param panel          为true时渲染背景面板。
     * @param lineIndex      决定面板高度（-10 或非负值时更高）。
     * @param anchor         文本对齐（6=左侧，3=居中）。
     * @param poorNet        未使用。
     */
    public static int[] drawList(Graphics g, String[] lines, boolean panel, int lineIndex, int anchor, boolean poorNet) {
        // Same line layout and panel sizing as drawOptionsMenu, but lineIndex only changes the
        // panel height and no buttons or slider are drawn.
        int originY = screenHeight / 2 - (lines.length * midScaleX(15) / 2) + 5;
        int currentY = originY;
        if (panel) {
            if (lineIndex == -10) {
                drawPanel(g, screenWidth - 5, lines.length * midScaleX(15) + 60, screenHeight / 2, 11);
            } else if (lineIndex >= 0) {
                drawPanel(g, screenWidth - 5, lines.length * midScaleX(15) + 60, screenHeight / 2, 11);
            } else {
                drawPanel(g, screenWidth - 5, lines.length * midScaleX(15) + 50, screenHeight / 2, 11);
            }
        }

        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                if (anchor == 6) {
                    GraphicsHelper.drawText(g, lines[i], 10, currentY, 6, 0);
                } else if (anchor == 3) {
                    GraphicsHelper.drawText(g, lines[i], screenWidth / 2, currentY, 3, 0);
                }
            }
            currentY += midScaleX(15);
        }
        return new int[]{originY, currentY};
    }

    /**
     * 按屏幕宽度换行后绘制选项菜单。
     */
    public static int[] drawWrappedOptions(Graphics g, String text, boolean panel, int lineIndex, int anchor, boolean poorNet) {
        // Wraps to the screen width minus 21 px: a 240-wide screen gives 219.
        String[] lines = ResourceLoader.splitText(screenWidth - 11 - 10, text);
        return drawOptionsMenu(g, lines, panel, lineIndex, anchor, poorNet);
    }

    /**
     * 按屏幕宽度换行后绘制文本列表。
     */
    public static int[] drawWrappedList(Graphics g, String text, boolean panel, int lineIndex, int anchor, boolean poorNet) {
        String[] lines = ResourceLoader.splitText(screenWidth - 11 - 10, text);
        return drawList(g, lines, panel, lineIndex, anchor, poorNet);
    }

    /**
     * 游戏选择画面(4000)处于绘制演示的状态时返回true。
     */
    public static boolean isPickerDemo() {
        // Requires the current state to be exactly 4000. Any other state returns false whatever
        // the flag value.
        if (GameCanvas.currentState == 4000) {
            switch (Scene.flags[0]) {
                case 100:
                case 1000:
                case 1100:
                case 3000:
                case 10000:
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    public static boolean isDemo() {
        // Returns false on every call and reads no state.
        return false;
    }

    /**
     * 删除存在且有记录的记录存储。
     */
    public static void deleteStore(String storeName) {
        // storeExists opens the store with creation allowed, so a name with no store is created
        // empty and then left in place; only a store holding at least one record is deleted.
        try {
            if (storeExists(storeName)) {
                javax.microedition.rms.RecordStore.deleteRecordStore(storeName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static RecordStore openStore(String storeName) {
        RecordStore recordStore = null;
        //名称长度不能超过32
        if (storeName.length() > 32) return null;
        try {
            // The true argument creates the store when it does not exist yet; any RMS failure only
            // prints a message and returns null.
            recordStore = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            System.out.println("创建数据库错误：" + e.getMessage());
        }
        return recordStore;
    }

    public static boolean storeExists(String storeName) {
        boolean exists;
        try {
            RecordStore recordStore = openStore(storeName);
            // A store counts as existing only when it holds a record, so a store that was created
            // but never saved reports false.
            if (recordStore.getNumRecords() > 0) exists = true;
            else exists = false;
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception error) {
            System.out.println("errorerrorerroererror");
            exists = false;
        }
        return exists;
    }

    public static byte[] loadStore(String storeName) {
        byte[] data = null;
        try {
            RecordStore recordStore = openStore(storeName);
            if (recordStore.getNumRecords() > 0)
                data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception error) {
            System.out.println("loadData error");
        }
        return data;
    }

    public static void saveStore(String storeName, byte[] saveData) {
        RecordStore recordStore = null;
        try {
            recordStore = openStore(storeName);
            // An existing record 1 is overwritten in place; otherwise the data is added as the
            // store's first record, so each store holds one saved array.
            if (recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, saveData, 0, saveData.length);
            else recordStore.addRecord(saveData, 0, saveData.length);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception error) {
            error.printStackTrace();
            // A failed write still closes the store it opened.
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * -----------------------------------------------------------------------
     * 事件处理
     * -----------------------------------------------------------------------
     */

    static void notifyEngine(int id, boolean loop) {
        // Makes the same call as playSound, forwarding id and loop to the sound player.
        GameCanvas.instance.soundPlayer.play(id, loop);
    }

    /**
     * Plays sound id as an effect, or as a looping track when loop is set.
     */
    public static void playSound(int id, boolean loop) {
        GameCanvas.instance.soundPlayer.play(id, loop);
    }

    /**
     * Stops the music.
     */
    public static void stopSound() {
        GameCanvas.instance.soundPlayer.stop();
    }

    /**
     * Lets the data just released be collected.
     */
    public static void onIdle() {
        System.gc();
    }

    /**
     * Nothing is held between interruptions that needs freeing here.
     */
    public static void checkCollections() {
    }

    public static void noopHook() {
    }

    public static void setPendingId(int pendingId) {
        // The id waits until flushPending runs in a non-idle state; a later call before that
        // replaces the earlier id.
        GameUtil.pendingId = pendingId;
    }

    /**
     * 状态允许时把挂起的编号交给标题界面处理，并清空挂起值。
     */
    public static void flushPending() {
        // Acts only outside the idle state and only for a positive id.
        if (gameState != idleState && GameUtil.pendingId > 0) {
            int pendingId = GameUtil.pendingId;
            // The id is cleared before the checks below, so an id held back by any of them is
            // dropped, not kept for a later try.
            GameUtil.pendingId = 0;
            if (Game.mode == 1) {
                return;
            }
            if (isPickerDemo()) {
                return;
            }
            // Reads SaveData.counts, so SaveData.initAll must have run before a pending id is
            // flushed.
            if (SaveData.getCount(3) == 1) {
                return;
            }
            // The id that passes every check goes to the sound player's vibrate call.
            GameCanvas.instance.soundPlayer.vibrate(pendingId);
        }
    }

    public static int firstValue(int[][] table, int index) {
        // No bounds check: a bad index or an empty row throws ArrayIndexOutOfBoundsException.
        return table[index][0];
    }

    public static int[] rowAt(int[][] table, int index) {
        // Returns the row array itself, so writes through it change the table.
        return table[index];
    }

    /**
     * Persistent progress kept in static arrays; the arrays stay null until initAll runs, and
     * every accessor and save method needs them.
     */
    public static class SaveData {
        public static final int SLOT_COINS = 0;
        public static final int SLOT_EGGS = 1;
        public static final int SLOT_SOUND = 2;
        public static final int SLOT_3 = 3;
        public static final int SLOT_4 = 4;
        public static final int SLOT_FLASHLIGHT = 5;
        public static final int SLOT_LAST_PANEL = 7;
        public static final int SLOT_LAST_CHAR = 8;
        public static final int SLOT_9 = 9;
        public static final int SLOT_TOTAL_SCORE = 10;
        public static final int ENTRY_1 = 1;
        public static final int ENTRY_2 = 2;
        public static final int ENTRY_3 = 3;
        public static final int ENTRY_4 = 4;
        public static final int ENTRY_5 = 5;
        public static final int ENTRY_6 = 6;
        public static final int ENTRY_7 = 7;
        public static final int ENTRY_8 = 8;
        public static final int ENTRY_9 = 9;
        /**
         * Each array is saved in its own record store, named in its trailing comment; int arrays
         * pass through ResourceLoader's int/byte conversion, while byte arrays are stored as they
         * are.
         */
        public static int[] counts;//"mini_data"
        public static byte[] gameCounts;//"mini_game"
        public static byte[] charFlags;//"mini_char"
        public static int[] countRank;//"mini_rank"
        public static int[] bestScores;//"mini_top"
        public static int nightMode;
        // The character chosen in the game picker, 0..9.
        public static int selectedChar;
        public static int tempValue;

        /**
         * 设置默认值后从记录存储读取已保存的数据。
         */
        public static void initAll() {
            // Fresh-install defaults: 11 count slots (slot 0 starts at 1000 and slot 10 is
            // SLOT_TOTAL_SCORE), 8 game counts, and 10 character flags with the first five set.
            counts = new int[]{1000, 10, 2, 0, 2, 0, 0, 0, 0, 0, 0};
            gameCounts = new byte[]{20, 20, 20, 0, 0, 0, 0, 20};
            charFlags = new byte[]{1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
            countRank = new int[20];
            bestScores = new int[10];
            // Each load replaces its default array only when its store holds a record, so saved
            // data fully overrides the defaults, including the array length.
            loadBestScores();
            loadCounts();
            loadCharFlags();
            loadGameCounts();
            loadRank();
        }

        /**
         * Slot indices go straight into counts with no bounds check.
         */
        public static int getCount(int slot) {
            return counts[slot];
        }

        public static void setCount(int slot, int value) {
            counts[slot] = value;
        }

        public static void addCount(int slot, int amount) {
            // Adds with int overflow, so a sum above Integer.MAX_VALUE wraps to a negative value.
            counts[slot] += amount;
        }

        public static void saveBestScores() {
            // After each save, a score of 200 or more in entry 8 completes task 8; the check runs
            // on every save, so completeTask is called again each time.
            GameUtil.saveStore("mini_top", ResourceLoader.intArrayToBytes(bestScores));
            if (bestScores[8] >= 200)
                MissionScreen.completeTask(8);
        }

        private static void loadBestScores() {
            if (GameUtil.storeExists("mini_top"))
                bestScores = ResourceLoader.bytesToIntArray(GameUtil.loadStore("mini_top"));
        }

        public static void saveCounts() {
            // Every save rechecks all four conditions, for example counts[1] reaching 100 for task
            // 3 and counts[10] reaching 100000 for task 7, so completeTask is called again on each
            // save that still meets them.
            GameUtil.saveStore("mini_data", ResourceLoader.intArrayToBytes(counts));
            if (counts[1] >= 100)
                MissionScreen.completeTask(3);
            if (counts[9] >= 30)
                MissionScreen.completeTask(5);
            if (counts[5] >= 20 && counts[6] >= 20)
                MissionScreen.completeTask(6);
            if (counts[10] >= 100000)
                MissionScreen.completeTask(7);
        }

        private static void loadCounts() {
            if (GameUtil.storeExists("mini_data"))
                counts = ResourceLoader.bytesToIntArray(GameUtil.loadStore("mini_data"));
        }

        public static void saveCharFlags() {
            GameUtil.saveStore("mini_char", charFlags);
            // Counts flags above 0; the checks use equality, so task 0 fires only with exactly two
            // owned and task 1 only with ten, and seven owned calls neither.
            int owned = 0;
            for (int i = 0; i < charFlags.length; i++)
                if (charFlags[i] > 0) {
                    owned++;
                }
            if (owned == 2)
                MissionScreen.completeTask(0);
            else if (owned == 10)
                MissionScreen.completeTask(1);
        }

        private static void loadCharFlags() {
            if (GameUtil.storeExists("mini_char"))
                charFlags = GameUtil.loadStore("mini_char");
        }

        public static void saveGameCounts() {
            GameUtil.saveStore("mini_game", gameCounts);
            // Counts entries of at least 10 and then entries of at least 20; each task needs 8 of
            // them. With the defaults {20,20,20,0,0,0,0,20} both counts are 4.
            int dayOpen = 0;
            for (int i = 0; i < gameCounts.length; i++)
                if (gameCounts[i] >= 10) {
                    dayOpen++;
                }
            if (dayOpen == 8) {
                MissionScreen.completeTask(2);
            }
            int nightOpen = 0;
            for (int i = 0; i < gameCounts.length; i++)
                if (gameCounts[i] >= 20) {
                    nightOpen++;
                }
            if (nightOpen == 8) {
                MissionScreen.completeTask(9);
            }
        }

        private static void loadGameCounts() {
            // A stored array replaces the default directly, with no check of its length.
            if (GameUtil.storeExists("mini_game"))
                gameCounts = GameUtil.loadStore("mini_game");
        }

        public static void saveRank() {
            // Saved without any task check, unlike the other save methods.
            GameUtil.saveStore("mini_rank", ResourceLoader.intArrayToBytes(countRank));
        }

        private static void loadRank() {
            if (GameUtil.storeExists("mini_rank"))
                countRank = ResourceLoader.bytesToIntArray(GameUtil.loadStore("mini_rank"));
        }

    }


}
