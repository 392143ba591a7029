package tw.com.renberio.mebookv3;

import java.util.ArrayList;

/*
 * 課本內容中的一個句子, 由 AbstractBookData.parseEntries() 解析產生
 */
public class Sentence {
    public float startTime;                                         // 開始秒數 <wavetime=m:s:t-...>
    public float endTime;                                           // 結束秒數 <wavetime=...-m:s:t>
    public String text;                                             // 原文 <org>
    public String translation;                                      // 翻譯 <trl>
    public String note;                                             // 附註文字 <nos>
    public ArrayList<String> vocabulary;                            // 單字 <voc>
    public String explanation;                                      // 解說 <explain>
    public String picture;                                          // 圖片名稱 <pic=...>
    public String source;                                           // 所屬的檔案(節點)名稱
    public int index;                                               // 有原文的句子序號, 無原文為 -1
}
