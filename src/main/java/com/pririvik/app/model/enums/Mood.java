/*
 * Defines the fixed set of moods a user can pick. Each mood carries a numeric id, a display label,
 * comma-separated search tags, an emoji string and a drawable resource. Gson reads and writes a
 * mood as the string form of its id through the SerializedName on each constant, and getById turns
 * a raw int id back into a constant. The enum is also a Selectable item for ItemSelectionDialog,
 * which gets the label and id through getItemName and getItemId. Ids run without gaps from -2 to
 * 64 in declaration order, so a constant's ordinal equals its id plus 2.
 */
package com.pririvik.app.model.enums;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.pririvik.app.R;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;

public enum Mood implements ItemSelectionDialog.Selectable{

    /**
     * Each SerializedName string equals its constant's id, so the JSON value "-2" deserializes to
     * DEVASTATED. Keep the two equal when adding a constant, or Gson and getById will map the same
     * number to different moods.
     */
    @SerializedName("-2")
    DEVASTATED(-2,"Crying a river","cry,tear,weep,sob,bawl,blub,wail,snivel",0x1F62D, R.drawable.mood_2),
    @SerializedName("-1")
    SAD(-1,"Sad","unhappy,miser,depress,gloom,down,blue,wretch,deject,despond,forlorn,sorr,distress",0x1F614, R.drawable.mood_1),
    @SerializedName("0")
    NEUTRAL(0,"Neutral","neutral,empty,disinterest,dispassion,uninterested,jaded,bore,disinterest,apath,dull",0x1F610, R.drawable.mood0),
    @SerializedName("1")
    HAPPY(1,"Optimistic","optimistic,hope,positive,cheer,expect,enthusiastic,confident,buoy",0x1F603, R.drawable.mood1),
    @SerializedName("2")
    OVERJOY(2,"Funny","humor,hilarious,amused,comic,wit,tear,overjoy,delight,thrill,elate,bliss,rapt,euphoria,jubilation,joy,glee,overexcite,frenzy,lol ",0x1F602, R.drawable.mood2),
    @SerializedName("3")
    GRINNING(3,"Sly","Grin,smile,beam,smirk,laugh,chortle,chuckle",0x1F601, R.drawable.mood3),
    @SerializedName("4")
    HAPPY_EYES_CLOSED(4,"Happy","happy,amused,please,glad,joy,cheer,bliss,delight,lol,teeth",0x1F604, R.drawable.mood4),
    @SerializedName("5")
    HAPPY_COLD_SWEAT(5,"Relieved","relieved,thankful,ease,alleviate,allay",0x1F605, R.drawable.mood5),
    @SerializedName("6")
    HAPPY_EYES_CLOSED_TIGHT(6,"ROFL","lol,rofl,roll,laugh,amused,teeth",0x1F606, R.drawable.mood6),
    @SerializedName("7")
    WINK(7,"Winking","wink,naught,mischief,imp,play",0x1F609, R.drawable.mood7),
    @SerializedName("8")
    BLUSHING_SMILE(8,"Blissful","bliss,bless,fortunate,luck,please,happy",0x1F60A, R.drawable.mood8),
    @SerializedName("9")
    DELICIOUS(9,"Relishing","savor,taste,flavor,relish,enjoy,appreciate",0x1F60B, R.drawable.mood9),
    @SerializedName("10")
    RELIEVED(10,"Nostalgic","nostalgic,wistful,sentiment,misty,long,yearn,regret",0x1F60C, R.drawable.mood10),
    @SerializedName("11")
    SMILE_LOVE(11,"In Love","love,heart,honey,affection,adore,fond,passion,fancy,kiss",0x1F60D, R.drawable.mood11),
    @SerializedName("12")
    NAUGHTY(12,"Smirking","smirk,grin,leer,sneer,clever,shrewd,cann,smooth,cool,sarcastic,trend,chic,glamor,style,glitzy,swank,intelligent,brainy,sharp,burn",0x1F60F, R.drawable.mood12),
    @SerializedName("13")
    NEUTRAL_COLD_SWEAT(13,"Nervous","anxious,apprehensive,bother,trouble,vex,upset,agitate,fret",0x1F613, R.drawable.mood13),
    @SerializedName("14")
    CONFUSED(14,"Confused","awkward,confuse,confound,puzzle,bewilder,baffle,perplex",0x1F616, R.drawable.mood14),
    @SerializedName("15")
    KISSING_HEART(15,"Blowing Kiss","peck,smack,smooch,love,sweetheart,honey,affection,adore,fond,passion,fancy,kiss",0x1F618, R.drawable.mood15),
    @SerializedName("16")
    KISSING(16,"Kiss","peck,smack,smooch,love,sweetheart,honey,affection,adore,fond,passion,fancy,kiss",0x1F61A, R.drawable.mood16),
    @SerializedName("17")
    WINK_TONGUE(17,"Crazy","prank,trick,jok,lark,hoax,sarcastic,naughty,clever,shrewd,cann,smooth,cool,trend,chic,glamor,style,glitzy,swank,intelligent,brainy,sharp,burn",0x1F61C, R.drawable.mood17),
    @SerializedName("18")
    EYES_CLOSED_TONGUE(18,"Naughty","prank,trick,jok,lark,hoax,sarcastic,naughty,clever,shrewd,cann,smooth,cool,trend,chic,glamor,style,glitzy,swank,intelligent,brainy,sharp,burn",0x1F61D, R.drawable.mood18),
    @SerializedName("19")
    DISAPPOINTED(19,"Disappointed","disappoint,dissatisfy,disenchant,disillusion,upset,sad,frustrate,dishearten",0x1F61E, R.drawable.mood19),
    @SerializedName("20")
    ANGRY(20,"Angry","offend,angry,irritate,fuming,mad,livid,irate,cross,furious,incense,rage,infuriate,wrath",0x1F620, R.drawable.mood20),
    @SerializedName("21")
    VERY_ANGRY(21,"Offended","offend,angry,irritate,fuming,mad,livid,irate,cross,furious,incense,rage,infuriate,wrath",0x1F621, R.drawable.mood21),
    @SerializedName("22")
    CRYING(22,"Crying","cry,tear,weep,sob,bawl,blub,wail,snivel",0x1F622, R.drawable.mood22),
    @SerializedName("23")
    DETERMINED(23,"Determined","determined,persever,strong,resolute,grit,unwaver,firm,dogged,indomitable,untiring,hero,resolve",0x1F623, R.drawable.mood23),
    @SerializedName("24")
    TRIUMPH(24,"Triumphant","triumph,victor,success,conquest,conquer,accomplish,feat,joy,rejoice,pride,proud,elate,jubilation,exult,win,prevail,overc",0x1F624, R.drawable.mood24),
    @SerializedName("25")
    DISAPPOINTED_RELIEVED(25,"Distraught","worr,anxious,apprehens,bother,troubl,vex,upset,agitat,fret,concern,agoniz,fuss",0x1F625, R.drawable.mood25),
    @SerializedName("26")
    FEARFUL(26,"Fearful","fear,terror,dread,horr,distress,fright,panic,alarm,afraid,worr,anxious,apprehens,bother,troubl,vex,upset,agitat,fret,concern,agoniz,fuss",0x1F628, R.drawable.mood26),
    @SerializedName("27")
    CRYING_EYES_CLOSED(27,"Weary","tired,beat,sleepy,exhaust,fatig,drain,drows,whack,shatter,drain,sap,worn,dog-tire,spent,bore,weary",0x1F629, R.drawable.mood27),
    @SerializedName("28")
    SLEEPING_TEAR(28,"Sleepy","slumber,snooz,nap,catnap,kip,sleep,drows,lethargic,sluggish,tired,beat,exhaust,fatig,drain,drows,whack,shatter,drain,sap,worn,dog-tire,spent,bore,weary",0x1F62A, R.drawable.mood28),
    @SerializedName("29")
    CRYING_EYES_CLOSED_TIGHT(29,"Tired","tired,beat,sleep,exhaust,fatig,drain,drows,whack,shatter,drain,sap,worn,dog-tire,spent,bore,weary",0x1F62B, R.drawable.mood29),
    @SerializedName("30")
    SAD_COLD_SWEAT(30,"Panicked","fear,terror,dread,horr,distress,fright,panic,alarm,afraid,worr,anxious,apprehens,bother,troubl,vex,upset,agitat,fret,concern,agoniz,fuss",0x1F630, R.drawable.mood30),
    @SerializedName("31")
    FEAR_SCREAMING(31,"Horrified","horrif,shock,appall,aghast,scream,shriek,yell,cry,yelp,shout,squeal,screech,squawk,shout,bawl,fear,terror,dread,horr,distress,fright,panic,alarm,afraid,worr,anxious,apprehens,bother,troubl,vex,upset,agitat,fret,concern,agoniz,fuss",0x1F631,R.drawable.mood31),
    /**
     * The label "Dead" is also used by DIZZY, so labels do not identify a mood uniquely.
     */
    @SerializedName("32")
    ASTONISHED(32,"Dead","dead,decease,depart,lifeless,gone,late,finish,over,end,teeth",0x1F632, R.drawable.mood32),
    @SerializedName("33")
    FLUSHED(33,"Blushing","blush,flush,red,make,ros",0x1F633, R.drawable.mood33),
    @SerializedName("34")
    DIZZY(34,"Dead","dead,decease,depart,lifeless,gone,late,finish,over,end",0x1F635, R.drawable.mood34),
    @SerializedName("35")
    MASKED(35,"Sick","nausea,queas,ill,unwell,pale,ailing,vomit,bile,puk,barf,mask",0x1F637, R.drawable.mood35),
    @SerializedName("36")
    GRINNING_WITH_SMILE(36,"Grinning","grin,beam,smil,smirk,laugh,chortl,chuckl,teeth",0x1F600, R.drawable.mood36),
    @SerializedName("37")
    BLESSED(37,"Blessed","holy,sacred,sancti,hallow,consecrate,lucky,fortune,providen,exalt,extol,laud,halo,angel",0x1F607, R.drawable.mood37),
    @SerializedName("38")
    HAPPY_WITH_HORNS(38,"Devilish","devil,evil,imp,mischief,satan,fiend,monster",0x1F608, R.drawable.mood38),
    @SerializedName("39")
    COOL(39,"Cool","cool,fashion,sophisticat,styl,trend,hip,groov,nifty,fresh,chill,awesome,thug",0x1F60E, R.drawable.mood39),
    @SerializedName("40")
    EYES_ROLL(40,"Unamused","uninsterest,jaded,bore,disinterest,apath,dull",0x1F612, R.drawable.mood40),
    @SerializedName("41")
    EXPRESSIONLESS(41,"Expressionless","neutral,empty,disinterest,dispassion,uninsterest,jaded,bore,disinterest,apath,dull",0x1F611, R.drawable.mood41),
    @SerializedName("42")
    EXPRESSIONLESS_CONFUSED(42,"Meh","neutral,empty,disinterest,dispassion,uninsterest,jaded,bore,disinterest,apath,dull",0x1F615, R.drawable.mood42),
    @SerializedName("43")
    KISSING_OPEN_EYES(43,"Kissing","peck,smack,smooch,love,sweetheart,honey,affection,ador,fond,passion,fancy,kiss",0x1F617, R.drawable.mood43),
    @SerializedName("44")
    KISSING_CLOSED_EYES(44,"Smooching","peck,smack,smooch,love,sweetheart,honey,affection,ador,fond,passion,fancy,kiss",0x1F619, R.drawable.mood44),
    @SerializedName("45")
    OVERJOY_TONGUE(45,"Pranking","prank,trick,jok,lark,hoax,naught,clever,shrewd,cann,smooth,cool,sarcas,trend,chic,glamor,styl,glitzy,swank,intelligent,brainy,sharp,burn",0x1F61B, R.drawable.mood45),
    @SerializedName("46")
    WORRIED(46,"Distressed","worr,anxious,apprehens,bother,troubl,vex,upset,agitat,fret,concern,agoniz,fuss",0x1F61F, R.drawable.mood46),
    @SerializedName("47")
    WORRIED_OPEN_MOUTH(47,"Worried","worr,anxious,apprehens,bother,troubl,vex,upset,agitat,fret,concern,agoniz,fuss",0x1F626, R.drawable.mood47),
    @SerializedName("48")
    ANGUISHED(48,"Upset","worr,anxious,apprehens,bother,troubl,vex,upset,agitat,fret,concern,agoniz,fuss,distress,distraught,dismay,hurt,offended,wounded,sad",0x1F627, R.drawable.mood48),
    @SerializedName("49")
    GRIMACING(49,"In Pain","discomfort,agon,ach,hurt,sting,sore,throb,smart,twinge",0x1F62C, R.drawable.mood49),
    @SerializedName("50")
    OPEN_MOUTH(50,"Astonished","astonish,amaz,surprise,astound,dumbfound,flabbergast,incredul,speechless,bewilder,shock",0x1F62E,R.drawable.mood50),
    @SerializedName("51")
    HUSHED(51,"Bewildered","astonish,amaz,surprise,astound,dumbfound,flabbergast,incredul,speechless,bewilder,shock",0x1F62F, R.drawable.mood51),
    @SerializedName("52")
    SLEEPING(52,"Sleeping","slumber,snooz,nap,catnap,kip,sleep,drows,lethargic,sluggish,tired,beat,exhaust,fatig,drain,drows,whack,shatter,drain,sap,worn,dog-tire,spent,bore,weary",0x1F634, R.drawable.mood52),
    @SerializedName("53")
    WITHOUT_MOUTH(53,"Lips Sealed","no comment,secret,lips seal",0x1F636, R.drawable.mood53),
    @SerializedName("54")
    NERD(54,"Nerd","nerd,study,glasse",0x1F913, R.drawable.mood54),
    @SerializedName("55")
    THERMOMETER(55,"Temperature","nausea,queas,ill,sic,unwell,pale,ailing,vomit,bile,puk,barf,mask",0x1F912, R.drawable.mood55),
    @SerializedName("56")
    HURT(56,"Wounded","nausea,queas,ill,sic,unwell,pale,ailing,vomit,bile,puk,barf,mask",0x1F915, R.drawable.mood56),
    @SerializedName("57")
    NAUSEATED(57,"Nausea","nausea,queas,ill,sic,unwell,pale,ailing,vomit,bile,puk,barf,mask",0x1F922, R.drawable.mood57),

    /**
     * From here on, constants reuse an earlier code point and drawable. AWKWARD shares both with
     * CONFUSED. LAZY, DISGUSTED and SUSPICIOUS share them with EYES_ROLL. THOUGHTFUL shares them
     * with SAD, and IRONIC and SARCASTIC share them with NAUGHTY. So neither icon nor text icon
     * identifies a mood; only the id does.
     */
    @SerializedName("58")
    AWKWARD(58,"Awkward","awkward,confuse,confound,puzzle,bewilder,baffle,perplex",0x1F616, R.drawable.mood14),
    @SerializedName("59")
    LAZY(59,"Lazy","idle,lethargy,languid,slug,sloth,tired,beat,sleep,exhaust,fatig,drain,drows,whack,shatter,drain,sap,worn,dog-tire,spent,bore,weary",0x1F612, R.drawable.mood40),
    @SerializedName("60")
    DISGUSTED(60,"Disgusted","",0x1F612, R.drawable.mood40),
    @SerializedName("61")
    THOUGHTFUL(61,"Thoughtful","pensive,thought,think,ponder,contemplate,reflect",0x1F614, R.drawable.mood_1),
    @SerializedName("62")
    SUSPICIOUS(62,"Suspicious","doubt,distrust,mistrust,apprehens",0x1F612, R.drawable.mood40),
    @SerializedName("63")
    IRONIC(63,"Ironic","iron,tongue-in,sarcas,satir,mock,paradox,weird,contradict",0x1F60F, R.drawable.mood12),
    @SerializedName("64")
    SARCASTIC(64,"Sarcastic","iron,tongue-in,sarcas,satir,mock,paradox,weird,contradict",0x1F60F, R.drawable.mood12);

    /**
     * The id is unique across constants. The SerializedName strings mirror it, and getById
     * searches on it.
     */
    private final int id;
    /**
     * This display label is separate from Enum.name(). For example, HAPPY has name() "HAPPY" but
     * the label "Optimistic".
     */
    private final String name;
    /**
     * The keywords are kept as one comma-separated string, and getSearchTags returns it unsplit.
     */
    private String searchTags;
    /**
     * This field holds the emoji text built from the code point in the constructor, not the number
     * itself.
     */
    private String textIcon;
    /**
     * This is an Android drawable resource id from R, not an index into this enum.
     */
    private final int icon;

    Mood(int id, String name, String searchTags,int textIcon, int icon) {
        this.id = id;
        this.name = name;
        this.searchTags = searchTags;
        // Character.toChars returns a surrogate pair for code points above 0xFFFF, such as
        // 0x1F62D, so textIcon has length 2 for every constant here. A plain char cast would drop
        // the high bits instead.
        this.textIcon = new String(Character.toChars(textIcon));
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getSearchTags() {
        return searchTags;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTextIcon(){
        return textIcon;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose id matches, or null
     * if none does. For example, getById(5) gives HAPPY_COLD_SWEAT and getById(65) gives null, so
     * callers must handle null. Each call copies the values array and makes up to 67 comparisons.
     */
    public static @Nullable Mood getById(int id){
        for (Mood mood:Mood.values()){
            if(mood.getId() == id )
                return mood;
        }

        return null;
    }

    /**
     * Gives ItemSelectionDialog the same label that getName returns, not the constant's Enum name.
     */
    @Override
    public String getItemName() {
        return name;
    }

    /**
     * Reports the mood id, so a dialog selection can be stored and later turned back into a mood
     * with getById.
     */
    @Override
    public int getItemId() {
        return id;

    }


    /**
     * Indexes values() by this constant's own ordinal, so it returns this very constant. Enum
     * constants are singletons, so no new instance is produced.
     */
    public Mood getNew(){
        return Mood.values()[ordinal()];
    }
}
