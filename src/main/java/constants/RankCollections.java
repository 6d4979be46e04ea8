package constants;

/**
 * The ranks, each from the score it starts at.
 */
public enum RankCollections {
    Novice(0, "Novice", "Новичок"),
    Apprentice(50, "Apprentice", "Ученик"),
    Expert(150, "Expert", "Эксперт"),
    Master(500, "Master", "Мастер"),
    Legend(1000, "Legend", "Легенда");

    private final double startScore;
    private final String rank_en;
    private final String rank_ru;

    RankCollections(double startScore, String rank_en, String rank_ru) {
        this.startScore = startScore;
        this.rank_en = rank_en;
        this.rank_ru = rank_ru;
    }

    /**
     * The highest rank that the score reaches; a score below every start gets the first rank.
     */
    public static RankCollections getRankByScore(double score) {
        RankCollections result = Novice;
        for (RankCollections rank : values())
            if (score >= rank.startScore)
                result = rank;
        return result;
    }

    public String getRank_en() {
        return rank_en;
    }

    public String getRank_ru() {
        return rank_ru;
    }
}
