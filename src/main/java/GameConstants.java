public interface GameConstants {

    /**
     * Game title.
     * <p>
     * 游戏名称
     */
    public final String gameTitle = "经典小游戏2";
    /**
     * Version number.
     * <p>
     * 版本号
     */
    public final int version = 2;
    /**
     * Number of entries in the tables below.
     * <p>
     * 条目数量
     */
    public final int entryCount = 12;
    /**
     * Entry table, three values per entry.
     * <p>
     * 条目表，每个条目三个数值
     */
    public final int[][] entryTable =
            {{31, 0, 20}, {32, 0, 50}, {33, 0, 30}, {34, 0, 60},
                {35, 1, 50}, {36, 0, 50}, {37, 0, 60}, {38, 1, 150},
                {39, 1, 150},
                {40, 0, 80}, {41, 1, 100}, {42, 1, 200}};
    /**
     * Title of each entry.
     * <p>
     * 每个条目的名称
     */
    public final String[] titleNames =
            {"[诞生]", "[朋友]", "[探险家]", "[懒人]",
                "[第一次交往]", "[偶像]", "[物品王]",
                "[最佳玩家]", "[蛋白王]", "[完整的世界]",
                "[夜盲症]", "[孵化蛋]"};
    /**
     * Tip text of each entry.
     * <p>
     * 每个条目的提示文字
     */
    public final String[] tipTexts =
            {"生命的诞生是个奇妙的事情…",
                "朋友都能相聚的话…?",
                "所有的事情真相大白的时候…?",
                "富人…不好当…",
                "祝贺你顾客的第一次交往~",
                "我一直在关注你邮箱!!",
                "收集这些物品需要多长时间…",
                "游戏玩多了,一定能成为最佳玩家.",
                "这回认证你是的 孵化蛋的帝王!!",
                "有白天和黑夜的完整的世界…",
                "在夜里辛苦的你~多吃点维生素…",
                "这是秘密,完成了所有的任务?"};
}
