/*
 * Gson-read answer of the shooting statistics: BaseBean's code and msg, plus data with the range's
 * people and photo counts and one page of records, each with a serial number, nickname, completion
 * time and photo count.
 */
package com.elrafen.photoshootingtour.bean;

import java.util.List;

/**
 * 拍摄数据: totals of the asked range and one page of records.
 */
public class ShotDataBean extends BaseBean {

    /**
     * Null when the JSON holds no "data" object, while the primitive fields below default to 0
     * when absent.
     */
    private DataDTO data;

    public DataDTO getData() {
        return data;
    }

    public static class DataDTO {

        private int numberOfPeople;
        /**
         * Belongs to data itself, apart from the per-record photoCount of the same name in
         * RecordsDTO.
         */
        private int photoCount;
        private ApiShotDataVosDTO apiShotDataVos;

        public int getNumberOfPeople() {
            return numberOfPeople;
        }

        public int getPhotoCount() {
            return photoCount;
        }

        public ApiShotDataVosDTO getApiShotDataVos() {
            return apiShotDataVos;
        }

        public static class ApiShotDataVosDTO {

            private List<RecordsDTO> records;
            private int pages;
            private int current;

            public List<RecordsDTO> getRecords() {
                return records;
            }

            public int getPages() {
                return pages;
            }

            public int getCurrent() {
                return current;
            }

            public static class RecordsDTO {

                private String serialNumber;
                private String nickname;
                /**
                 * Kept as text exactly as the server sends it, and no date parsing happens here.
                 */
                private String completionTime;
                private int photoCount;

                public String getSerialNumber() {
                    return serialNumber;
                }

                public String getNickname() {
                    return nickname;
                }

                public String getCompletionTime() {
                    return completionTime;
                }

                public int getPhotoCount() {
                    return photoCount;
                }
            }
        }
    }
}
