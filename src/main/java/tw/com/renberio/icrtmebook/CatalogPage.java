package tw.com.renberio.icrtmebook;

public class CatalogPage {
    // 目錄的學習模式：學習 (測驗按鈕) 或背誦 (練習按鈕及熟悉度)
    public enum CatalogMode {
        CATALOG_STUDY,
        CATALOG_RECITE,
    }
}
