/*
 * Gson-read shape of the charge-data answer: BaseBean's code and msg, plus data holding the people
 * count, the total income and one page of charge records along with the pages and current numbers.
 */
package com.elrafen.photoshootingtour.bean;

import java.util.List;

/**
 * 收费数据: totals of the asked range and one page of records.
 */
public class ChargeDataBean extends BaseBean {

    /**
     * Null when the JSON has no "data" object, since Gson leaves absent fields at their defaults,
     * so check it before reading further.
     */
    private DataDTO data;

    public DataDTO getData() {
        return data;
    }

    public static class DataDTO {

        private int numberOfPeople;
        // Money as the server writes it, e.g. "120.00".
        private String totalIncome;
        private ApiChargeDataVosDTO apiChargeDataVos;

        public int getNumberOfPeople() {
            return numberOfPeople;
        }

        public String getTotalIncome() {
            return totalIncome;
        }

        public ApiChargeDataVosDTO getApiChargeDataVos() {
            return apiChargeDataVos;
        }

        public static class ApiChargeDataVosDTO {

            /**
             * An absent list stays null rather than empty, so the records need a null check before
             * iteration.
             */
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
                private String completionTime;
                /**
                 * Read as a string, so the amount is shown exactly as the JSON gives it, with no
                 * float rounding on the device.
                 */
                private String executeMoneyToString;

                public String getSerialNumber() {
                    return serialNumber;
                }

                public String getNickname() {
                    return nickname;
                }

                public String getCompletionTime() {
                    return completionTime;
                }

                public String getExecuteMoneyToString() {
                    return executeMoneyToString;
                }
            }
        }
    }
}
