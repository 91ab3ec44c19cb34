package seltevo.billing.server;

/** 
 * Базовый класс для всех обработчиков запросов на сервер
 */
public abstract class WebActionBase extends ActionBase{
}
